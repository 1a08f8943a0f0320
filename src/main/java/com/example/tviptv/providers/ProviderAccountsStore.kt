/*
 * Keeps a registry of IPTV provider accounts, both Xtream and Stalker/Ministra, in private
 * SharedPreferences as a JSON array, with the active account id and its catalog database name
 * stored beside it. Names, URLs, usernames, passwords and saved provider state pass through
 * CredentialVault on write and read. Adding and switching follow one order: ensureMigrated, then
 * saveCurrentState to copy the outgoing provider's AppPrefs state into its record, then a
 * mutex-guarded read-modify-write through readAccounts and writeRegistry, and finally
 * activatePreferences to load the chosen account into AppPrefs and ensure a default profile.
 */
package com.example.tviptv.providers

import android.content.Context
import android.net.Uri
import com.example.tviptv.prefs.AppPrefs
import com.example.tviptv.prefs.XtreamCreds
import com.example.tviptv.profiles.ProfilesStore
import com.example.tviptv.security.CredentialVault
import java.net.URI
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Multi-provider account registry with encrypted credentials.
 *
 * - While the registry is empty, the active AppPrefs credentials are imported as the first
 *   provider, which keeps the legacy catalog.db.
 * - Switching providers restores each provider's own credentials and saved provider state
 *   from its encrypted account record.
 *
 * Every newly added provider gets its own catalog database name.
 */
object ProviderAccountsStore {
    /**
     * Placeholder stored in the password field of Stalker/Ministra accounts, whose username
     * field holds the MAC address.
     */
    const val STALKER_CREDENTIAL_MARKER = "__DELTA_STALKER_PORTAL__"

    private const val PREFS = "delta_provider_accounts_v1"
    private const val KEY_ACCOUNTS = "accounts_json"
    private const val KEY_ACTIVE_ID = "active_id"
    /**
     * Stored with the active id so activeCatalogDatabaseNow can answer without decrypting the
     * registry.
     */
    private const val KEY_ACTIVE_DATABASE = "active_database"
    private const val LEGACY_DATABASE = "catalog.db"
    /**
     * Serializes read-modify-write of the registry within this process. Mutex is not reentrant, so
     * saveCurrentState, which takes the lock itself, must run before a caller's own withLock
     * block, never inside it.
     */
    private val mutex = Mutex()
    /**
     * Six upper-case hex pairs joined by colons, checked after normalizeMac; "aa-bb-cc-dd-ee-ff"
     * becomes "AA:BB:CC:DD:EE:FF" and matches.
     */
    private val MAC_PATTERN = Regex("""(?:[0-9A-F]{2}:){5}[0-9A-F]{2}""")

    /**
     * Works in two phases: an empty registry with AppPrefs credentials becomes a single active
     * XTREAM account that keeps catalog.db and the captured state; then, if an active account
     * exists and AppPrefs holds different credentials, that account is pushed into AppPrefs. With
     * no accounts and no legacy credentials it does nothing.
     */
    suspend fun ensureMigrated(context: Context) {
        val app = context.applicationContext
        if (readAccounts(app).isEmpty()) {
            val legacy = AppPrefs.credsFlow(app).first()
            if (legacy != null) {
                // Captured before taking the lock; the emptiness check is repeated inside the lock
                // below.
                val providerStateJson = AppPrefs.captureProviderState(app)
                mutex.withLock {
                    // Another caller may have imported the legacy account while this one waited.
                    if (readAccounts(app).isEmpty()) {
                        val now = System.currentTimeMillis()
                        val account = ProviderAccount(
                            id = UUID.randomUUID().toString(),
                            name = suggestedName(legacy.baseUrl),
                            baseUrl = legacy.baseUrl,
                            username = legacy.username,
                            password = legacy.password,
                            catalogDatabase = LEGACY_DATABASE,
                            providerStateJson = providerStateJson,
                            createdAt = now,
                            lastUsedAt = now,
                            providerType = ProviderType.XTREAM
                        )
                        writeRegistry(app, listOf(account), activeId = account.id)
                    }
                }
            }
        }

        // Stops here when logged out or when the active id no longer matches a stored record.
        val active = activeAccountNow(app) ?: return
        // Restore the active account's state only when the stored credentials differ from it.
        val current = AppPrefs.credsFlow(app).first()
        // The account's credentials go on the right side because sameCredentials picks portal
        // normalization from the right-hand password marker.
        if (current != null && sameCredentials(current, active.credentials())) return
        AppPrefs.activateProviderState(
            context = app,
            baseUrl = active.baseUrl,
            username = active.username,
            password = active.password,
            providerStateJson = active.providerStateJson
        )
        ProfilesStore.ensureDefault(app)
    }

    /**
     * Sorts the active account first, then the rest by most recent lastUsedAt.
     */
    suspend fun accounts(context: Context): List<ProviderAccount> {
        ensureMigrated(context)
        val app = context.applicationContext
        return readAccounts(app).sortedWith(
            compareByDescending<ProviderAccount> { it.id == activeAccountIdNow(context) }
                .thenByDescending { it.lastUsedAt }
        )
    }

    /**
     * Reads the registry without migration and without the lock.
     */
    fun accountsNow(context: Context): List<ProviderAccount> =
        readAccounts(context.applicationContext)

    fun hasSavedAccountsNow(context: Context): Boolean = accountsNow(context).isNotEmpty()

    /**
     * A blank stored id counts as no active account.
     */
    fun activeAccountIdNow(context: Context): String? =
        prefs(context).getString(KEY_ACTIVE_ID, null)?.trim()?.takeIf { it.isNotEmpty() }

    fun activeAccountNow(context: Context): ProviderAccount? {
        val id = activeAccountIdNow(context) ?: return null
        return readAccounts(context.applicationContext).firstOrNull { it.id == id }
    }

    /**
     * Falls back to catalog.db when the key is missing or the stored name matches neither accepted
     * form.
     */
    fun activeCatalogDatabaseNow(context: Context): String =
        prefs(context).getString(KEY_ACTIVE_DATABASE, null)
            ?.takeIf { isSafeDatabaseName(it) }
            ?: LEGACY_DATABASE

    /**
     * Gives "logged_out" as the scope whenever no active id is stored.
     */
    fun activeScopeNow(context: Context): String =
        activeAccountIdNow(context) ?: "logged_out"

    /**
     * Defaults to XTREAM when no active account can be found.
     */
    fun activeProviderTypeNow(context: Context): ProviderType =
        activeAccountNow(context)?.providerType ?: ProviderType.XTREAM

    /**
     * Updates a matching Xtream account or creates a new one, makes it active and loads it into
     * AppPrefs. With editAccountId only the XTREAM account with that id matches; without it, the
     * XTREAM account with the same normalized base (case-insensitive) and trimmed username is
     * reused.
     */
    suspend fun addAndActivate(
        context: Context,
        baseUrl: String,
        username: String,
        password: String,
        displayName: String? = null,
        editAccountId: String? = null
    ): ProviderActivation {
        val app = context.applicationContext
        ensureMigrated(app)
        // Stores the outgoing provider's state in its own record before the activated account's
        // state is applied.
        saveCurrentState(app)

        val normalizedBase = normalizeBase(baseUrl)
        val trimmedUser = username.trim()
        val trimmedPassword = password.trim()
        // Throws IllegalArgumentException when base, username or password is blank after
        // normalizing and trimming.
        require(normalizedBase.isNotBlank() && trimmedUser.isNotBlank() && trimmedPassword.isNotBlank())

        val activation = mutex.withLock {
            val next = readAccounts(app).toMutableList()
            val explicitIndex = editAccountId?.takeIf { it.isNotBlank() }?.let { selectedId ->
                next.indexOfFirst { it.id == selectedId && it.providerType == ProviderType.XTREAM }
            }
            // explicitIndex is -1 when the id exists but is not XTREAM, so such an edit fails
            // below.
            val existingIndex = if (editAccountId.isNullOrBlank()) {
                next.indexOfFirst {
                    it.providerType == ProviderType.XTREAM &&
                        normalizeBase(it.baseUrl).equals(normalizedBase, ignoreCase = true) &&
                        it.username.trim() == trimmedUser
                }
            } else explicitIndex ?: -1
            // An explicit edit never falls back to creating a new account.
            if (!editAccountId.isNullOrBlank() && existingIndex < 0) {
                throw IllegalArgumentException("Saved Xtream provider was not found")
            }
            val now = System.currentTimeMillis()
            val isNew = existingIndex < 0
            // getOrNull(-1) yields null for a new account, so changedCreds is false for it.
            val previous = next.getOrNull(existingIndex)
            // True only when an existing account's base, username or password differs from the
            // submitted values.
            val changedCreds = previous != null &&
                !sameCredentials(previous.credentials(), XtreamCreds(normalizedBase, trimmedUser, trimmedPassword))
            // A new id yields a 32-hex-character database name, since the UUID's four dashes are
            // removed, which matches isSafeDatabaseName; its state starts as an empty JSON array.
            val account = if (isNew) {
                val id = UUID.randomUUID().toString()
                ProviderAccount(
                    id = id,
                    name = displayName?.trim()?.takeIf { it.isNotEmpty() } ?: suggestedName(normalizedBase),
                    baseUrl = normalizedBase,
                    username = trimmedUser,
                    password = trimmedPassword,
                    catalogDatabase = "catalog_provider_${id.replace("-", "")}.db",
                    providerStateJson = "[]",
                    createdAt = now,
                    lastUsedAt = now,
                    providerType = ProviderType.XTREAM
                ).also { next.add(it) }
            } else {
                // A blank display name keeps the saved name.
                next[existingIndex] = next[existingIndex].copy(
                    name = displayName?.trim()?.takeIf { it.isNotEmpty() }
                        ?: next[existingIndex].name,
                    baseUrl = normalizedBase,
                    username = trimmedUser,
                    password = trimmedPassword,
                    lastUsedAt = now
                )
                next[existingIndex]
            }
            // Makes this account active and records its catalog database in the same commit.
            writeRegistry(app, next, activeId = account.id)
            ProviderActivation(account, isNew, changedCreds)
        }
        // AppPrefs is updated after the lock is released.
        activatePreferences(app, activation.account)
        return activation
    }

    /**
     * Stores a Stalker/Ministra portal in the existing encrypted registry fields: `baseUrl` holds
     * the portal URL, `username` holds the normalized MAC and the password field holds
     * [STALKER_CREDENTIAL_MARKER].
     */
    suspend fun addStalkerAndActivate(
        context: Context,
        portalUrl: String,
        macAddress: String,
        displayName: String? = null,
        editAccountId: String? = null
    ): ProviderActivation {
        val app = context.applicationContext
        ensureMigrated(app)
        saveCurrentState(app)
        val normalizedPortal = normalizePortalUrl(portalUrl)
        val normalizedMac = normalizeMac(macAddress)
        require(normalizedPortal.isNotBlank()) { "Portal URL is required" }
        // The MAC is checked after normalization, so dash-separated or lower-case input is
        // accepted.
        require(MAC_PATTERN.matches(normalizedMac)) { "Invalid MAC address" }

        val activation = mutex.withLock {
            val next = readAccounts(app).toMutableList()
            val explicitIndex = editAccountId?.takeIf { it.isNotBlank() }?.let { selectedId ->
                next.indexOfFirst { it.id == selectedId && it.providerType == ProviderType.STALKER }
            }
            val existingIndex = if (editAccountId.isNullOrBlank()) {
                next.indexOfFirst {
                    it.providerType == ProviderType.STALKER &&
                        normalizePortalUrl(it.baseUrl).equals(normalizedPortal, ignoreCase = true) &&
                        normalizeMac(it.username) == normalizedMac
                }
            } else explicitIndex ?: -1
            if (!editAccountId.isNullOrBlank() && existingIndex < 0) {
                throw IllegalArgumentException("Saved Stalker/Ministra provider was not found")
            }
            val now = System.currentTimeMillis()
            val isNew = existingIndex < 0
            val previous = next.getOrNull(existingIndex)
            // The marker in the right-hand credentials makes sameCredentials compare portal URLs
            // rather than Xtream bases.
            val changedCreds = previous != null &&
                !sameCredentials(previous.credentials(), XtreamCreds(normalizedPortal, normalizedMac, STALKER_CREDENTIAL_MARKER))
            val account = if (isNew) {
                val id = UUID.randomUUID().toString()
                ProviderAccount(
                    id = id,
                    name = displayName?.trim()?.takeIf { it.isNotEmpty() } ?: suggestedName(normalizedPortal),
                    baseUrl = normalizedPortal,
                    username = normalizedMac,
                    password = STALKER_CREDENTIAL_MARKER,
                    catalogDatabase = "catalog_provider_${id.replace("-", "")}.db",
                    providerStateJson = "[]",
                    createdAt = now,
                    lastUsedAt = now,
                    providerType = ProviderType.STALKER
                ).also { next.add(it) }
            } else {
                // Besides the same fields as the Xtream update, the type is set to STALKER again.
                next[existingIndex] = next[existingIndex].copy(
                    name = displayName?.trim()?.takeIf { it.isNotEmpty() } ?: next[existingIndex].name,
                    baseUrl = normalizedPortal,
                    username = normalizedMac,
                    password = STALKER_CREDENTIAL_MARKER,
                    lastUsedAt = now,
                    providerType = ProviderType.STALKER
                )
                next[existingIndex]
            }
            writeRegistry(app, next, activeId = account.id)
            ProviderActivation(account, isNew, changedCreds)
        }
        activatePreferences(app, activation.account)
        return activation
    }

    /**
     * Switches to the given account and returns it, or null when no account has that id.
     */
    suspend fun activate(context: Context, accountId: String): ProviderAccount? {
        val app = context.applicationContext
        ensureMigrated(app)
        // Re-activating the current account returns it without saving state or rewriting the
        // registry.
        if (activeAccountIdNow(app) == accountId) return activeAccountNow(app)
        // Runs before the lookup, so an unknown id still stores the current state in the active
        // record.
        saveCurrentState(app)
        val target = mutex.withLock {
            val next = readAccounts(app).toMutableList()
            val index = next.indexOfFirst { it.id == accountId }
            if (index < 0) return@withLock null
            // Bumping lastUsedAt moves the account up in the order that accounts returns.
            next[index] = next[index].copy(lastUsedAt = System.currentTimeMillis())
            writeRegistry(app, next, activeId = next[index].id)
            next[index]
        } ?: return null
        activatePreferences(app, target)
        return target
    }

    /**
     * Keeps every account; the active state is saved into its record, then the active id and
     * database keys are removed and the AppPrefs credentials cleared.
     */
    suspend fun logout(context: Context) {
        val app = context.applicationContext
        ensureMigrated(app)
        saveCurrentState(app)
        mutex.withLock { writeRegistry(app, readAccounts(app), activeId = null) }
        AppPrefs.clearActiveCredentialsOnly(app)
    }

    /**
     * Blank names are ignored; an unknown id rewrites the list unchanged, keeping the current
     * active id.
     */
    suspend fun rename(context: Context, accountId: String, name: String) {
        val safeName = name.trim().takeIf { it.isNotEmpty() } ?: return
        mutex.withLock {
            val next = readAccounts(context).map {
                if (it.id == accountId) it.copy(name = safeName) else it
            }
            writeRegistry(context, next, activeAccountIdNow(context))
        }
    }

    /** Removes the account from the registry and returns it, or null when it was not found. */
    suspend fun remove(context: Context, accountId: String): ProviderAccount? {
        val app = context.applicationContext
        ensureMigrated(app)
        val removingActive = activeAccountIdNow(app) == accountId
        // The active account's state is saved only when another account is removed.
        if (!removingActive) saveCurrentState(app)
        val removed = mutex.withLock {
            val existing = readAccounts(app)
            val removed = existing.firstOrNull { it.id == accountId }
            if (removed != null) writeRegistry(
                app,
                existing.filterNot { it.id == accountId },
                activeId = if (removingActive) null else activeAccountIdNow(app)
            )
            removed
        }
        if (removingActive) AppPrefs.clearAllProviderState(app)
        if (removingActive) AppPrefs.clearActiveCredentialsOnly(app)
        return removed
    }

    /** Removes every provider and returns the removed accounts. */
    suspend fun removeAll(context: Context): List<ProviderAccount> {
        val app = context.applicationContext
        val removed = mutex.withLock {
            readAccounts(app).also { writeRegistry(app, emptyList(), activeId = null) }
        }
        AppPrefs.clearAllProviderState(app)
        AppPrefs.clearActiveCredentialsOnly(app)
        return removed
    }

    /**
     * Copies AppPrefs provider state into the active record; with no active id, or an id missing
     * from the list, nothing is written.
     */
    private suspend fun saveCurrentState(context: Context) {
        val activeId = activeAccountIdNow(context) ?: return
        val localState = AppPrefs.captureProviderState(context)
        mutex.withLock {
            val next = readAccounts(context).toMutableList()
            val index = next.indexOfFirst { it.id == activeId }
            if (index >= 0) {
                next[index] = next[index].copy(providerStateJson = localState)
                writeRegistry(context, next, activeId)
            }
        }
    }

    /**
     * Writes the account's URL, username, password and saved state into AppPrefs.
     */
    private suspend fun activatePreferences(context: Context, account: ProviderAccount) {
        AppPrefs.activateProviderState(
            context = context,
            baseUrl = account.baseUrl,
            username = account.username,
            password = account.password,
            providerStateJson = account.providerStateJson
        )
        // Make sure a default profile exists for the activated provider.
        ProfilesStore.ensureDefault(context)
    }

    /**
     * Decodes the stored JSON array into accounts; any exception while parsing yields an empty
     * list for the whole registry, not just the failing entry.
     */
    private fun readAccounts(context: Context): List<ProviderAccount> {
        val raw = prefs(context).getString(KEY_ACCOUNTS, null).orEmpty()
        if (raw.isBlank()) return emptyList()
        return runCatching {
            val out = mutableListOf<ProviderAccount>()
            val list = JSONArray(raw)
            for (index in 0 until list.length()) {
                // Array entries that are not objects are skipped.
                val obj = list.optJSONObject(index) ?: continue
                val id = obj.optString("").trim()
                val database = obj.optString("catalogDatabase").trim()
                // Skip entries without an id or with an unexpected database name.
                if (id.isBlank() || !isSafeDatabaseName(database)) continue
                val baseUrl = decrypt(obj.optString("baseUrl"))
                val username = decrypt(obj.optString("username"))
                val password = decrypt(obj.optString("password"))
                // A missing or unknown type name falls back to XTREAM.
                val providerType = runCatching {
                    ProviderType.valueOf(obj.optString("providerType", ProviderType.XTREAM.name))
                }.getOrDefault(ProviderType.XTREAM)
                // Skip entries whose credentials are missing or could not be decrypted.
                if (baseUrl.isBlank() || username.isBlank() || password.isBlank()) continue
                out.add(
                    ProviderAccount(
                        id = id,
                        name = decrypt(obj.optString("name")).trim().ifBlank { suggestedName(baseUrl) },
                        baseUrl = if (providerType == ProviderType.STALKER) normalizePortalUrl(baseUrl) else normalizeBase(baseUrl),
                        username = if (providerType == ProviderType.STALKER) normalizeMac(username) else username,
                        password = password,
                        catalogDatabase = database,
                        providerStateJson = decrypt(obj.optString("providerState")).ifBlank { "[]" },
                        createdAt = obj.optLong("createdAt", 0L),
                        lastUsedAt = obj.optLong("lastUsedAt", 0L),
                        providerType = providerType
                    )
                )
            }
            out
        }.getOrDefault(emptyList())
    }

    /**
     * Serializes every account, encrypting name, URLs, credentials and state while id, database
     * name, timestamps and type stay plain.
     */
    private fun writeRegistry(context: Context, accounts: List<ProviderAccount>, activeId: String?) {
        val list = JSONArray()
        accounts.forEach { account ->
            list.put(
                JSONObject()
                    .put("", account.id)
                    .put("name", CredentialVault.encrypt(account.name))
                    .put("baseUrl", CredentialVault.encrypt(account.baseUrl))
                    .put("username", CredentialVault.encrypt(account.username))
                    .put("password", CredentialVault.encrypt(account.password))
                    .put("catalogDatabase", account.catalogDatabase)
                    .put("providerState", CredentialVault.encrypt(account.providerStateJson.ifBlank { "[]" }))
                    .put("createdAt", account.createdAt)
                    .put("lastUsedAt", account.lastUsedAt)
                    .put("providerType", account.providerType.name)
            )
        }
        val editor = prefs(context).edit().putString(KEY_ACCOUNTS, list.toString())
        val activeAccount = accounts.firstOrNull { it.id == activeId }
        // The active keys are removed when activeId is blank or not in the written list, so they
        // never point at a missing account.
        if (activeId.isNullOrBlank() || activeAccount == null) {
            editor.remove(KEY_ACTIVE_ID).remove(KEY_ACTIVE_DATABASE)
        } else {
            editor.putString(KEY_ACTIVE_ID, activeId).putString(KEY_ACTIVE_DATABASE, activeAccount.catalogDatabase)
        }
        // commit writes synchronously, so the next readAccounts in a lock sees this list.
        editor.commit()
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun decrypt(value: String): String =
        CredentialVault.decryptOrLegacy(value) ?: ""

    private fun suggestedName(baseUrl: String): String =
        Uri.parse(baseUrl).host?.takeIf { it.isNotBlank() } ?: "Provider"

    private fun normalizeBase(value: String): String {
        return ProviderUrlNormalizer.normalizeXtreamBase(value)
    }

    /**
     * Prefixes `https://` when no HTTP(S) scheme is given and rebuilds the URL from its
     * lower-cased scheme, raw authority and raw path.
     */
    fun normalizePortalUrl(value: String): String {
        val raw = value.trim()
        if (raw.isBlank()) return ""
        val prefixed = if (raw.startsWith("http://", true) || raw.startsWith("https://", true)) raw
        else "https://$raw"
        val uri = runCatching { URI(prefixed) }.getOrNull() ?: return prefixed.trimEnd('/')
        val scheme = uri.scheme?.lowercase(Locale.ROOT)?.takeIf { it.isNotBlank() } ?: "https"
        val authority = uri.rawAuthority.orEmpty().takeIf { it.isNotBlank() } ?: return prefixed.trimEnd('/')
        val path = Regex("/{2,}").replace(uri.rawPath.orEmpty(), "/").trimEnd('/')
        return "$scheme://$authority$path"
    }

    /**
     * Only reformats; isValidMac or MAC_PATTERN does the validation.
     */
    fun normalizeMac(value: String): String = value.trim().replace('-', ':').uppercase(Locale.ROOT)

    fun isValidMac(value: String): Boolean = MAC_PATTERN.matches(normalizeMac(value))

    /**
     * Bases compare case-insensitively after normalization, usernames after trimming, passwords
     * exactly.
     */
    private fun sameCredentials(left: XtreamCreds, right: XtreamCreds): Boolean {
        // Stalker accounts carry a portal URL instead of an Xtream base URL.
        val sameBase = if (right.password == STALKER_CREDENTIAL_MARKER) {
            normalizePortalUrl(left.baseUrl).equals(normalizePortalUrl(right.baseUrl), ignoreCase = true)
        } else {
            normalizeBase(left.baseUrl).equals(normalizeBase(right.baseUrl), ignoreCase = true)
        }
        return sameBase &&
            left.username.trim() == right.username.trim() &&
            left.password == right.password
    }

    /**
     * Accepts catalog.db or a generated name of 32 hex characters, e.g. "catalog_provider_" plus a
     * dashless UUID plus ".db".
     */
    private fun isSafeDatabaseName(value: String): Boolean =
        value == LEGACY_DATABASE ||
            value.matches(Regex("catalog_provider_[a-fA-F0-9]{32}\\.db"))
}
