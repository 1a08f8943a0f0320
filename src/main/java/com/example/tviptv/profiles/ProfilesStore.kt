/*
 * Keeps user profiles as a JSON list in a preferences DataStore, and keeps the active profile id
 * both there and in a SharedPreferences mirror that can be read without suspending. Reads go
 * through profilesFlow and activeProfileIdFlow, which fall back to a built-in "default" profile.
 * Each write reads the current list, transforms it and saves the whole JSON back. PINs are stored
 * as versioned, salted PBKDF2 strings, and an older unsalted SHA-256 form is still accepted when
 * verifying. Category locks live on each profile, while temporary unlocks are in-memory timestamps
 * that setActive, delete, setPin and setLockedCategories wipe.
 */
package com.example.tviptv.profiles

import android.content.Context
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.localization.uiText
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

object ProfilesStore {

    private val KEY_PROFILES_JSON = stringPreferencesKey("profiles_json")
    private val KEY_ACTIVE_PROFILE_ID = stringPreferencesKey("profiles_active_id")

    private const val ACTIVE_MIRROR_PREFS = "delta_profile_runtime"
    private const val ACTIVE_MIRROR_KEY = "active_profile_id"

    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    private val listType = Types.newParameterizedType(List::class.java, UserProfile::class.java)
    private val adapter = moshi.adapter<List<UserProfile>>(listType)

    // unlocked categories (type:categoryId -> unlock time in ms)
    private val unlocked = ConcurrentHashMap<String, Long>()

    fun profilesFlow(ctx: Context): Flow<List<UserProfile>> =
        AppPrefs.dataStore(ctx).data.map { prefs ->
            val json = prefs[KEY_PROFILES_JSON].orEmpty()
            // Any exception thrown while parsing, or a null result, becomes an empty list instead
            // of failing the flow.
            val list = try { adapter.fromJson(json) ?: emptyList() } catch (_: Throwable) { emptyList() }
            // Because of this fallback the flow never emits an empty list, so profiles.first() in
            // activeProfile cannot throw.
            if (list.isNotEmpty()) list else listOf(defaultProfile())
        }

    fun activeProfileIdFlow(ctx: Context): Flow<String> =
        AppPrefs.dataStore(ctx).data.map { prefs ->
            prefs[KEY_ACTIVE_PROFILE_ID].orEmpty().ifBlank { defaultProfile().id }
        }

    suspend fun ensureDefault(ctx: Context) {
        val profiles = profilesFlow(ctx).first()
        val active = activeProfileIdFlow(ctx).first()
        // The mirror is rewritten on every call, even when the stored data is already valid.
        ctx.getSharedPreferences(ACTIVE_MIRROR_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(ACTIVE_MIRROR_KEY, active.ifBlank { "default" })
            .apply()

        if (profiles.isNotEmpty() && active.isNotBlank()) return
        AppPrefs.dataStore(ctx).edit {
            it[KEY_PROFILES_JSON] = adapter.toJson(listOf(defaultProfile()))
            it[KEY_ACTIVE_PROFILE_ID] = defaultProfile().id
        }
    }

    suspend fun activeProfile(ctx: Context): UserProfile {
        ensureDefault(ctx)
        val profiles = profilesFlow(ctx).first()
        val activeId = activeProfileIdFlow(ctx).first()
        // A stored id that matches no profile, such as one set by setActive for an unknown id,
        // resolves to the first profile.
        return profiles.firstOrNull { it.id == activeId } ?: profiles.first()
    }

    suspend fun setActive(ctx: Context, profileId: String) {
        ensureDefault(ctx)
        // The id is stored without checking that a matching profile exists, and activeProfile
        // handles a missing match.
        AppPrefs.dataStore(ctx).edit { it[KEY_ACTIVE_PROFILE_ID] = profileId }
        ctx.getSharedPreferences(ACTIVE_MIRROR_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(ACTIVE_MIRROR_KEY, profileId)
            .apply()
        // re-lock all categories when switching profiles
        unlocked.clear()
    }

    suspend fun addProfile(ctx: Context, name: String): UserProfile {
        ensureDefault(ctx)
        // A name that is blank after trimming is replaced by a localized default label.
        val p = UserProfile(id = UUID.randomUUID().toString(), name = name.trim().ifBlank { ctx.uiText(R.string.runtime_profile_ff4fc027) })
        val current = profilesFlow(ctx).first().toMutableList()
        current.add(p)
        save(ctx, list = current)
        return p
    }

    suspend fun rename(ctx: Context, profileId: String, newName: String) {
        val current = profilesFlow(ctx).first().map {
            // A blank new name keeps the old one. An unknown id leaves the list unchanged, but the
            // list is still saved.
            if (it.id == profileId) it.copy(name = newName.trim().ifBlank { it.name }) else it
        }
        save(ctx, list = current)
    }

    suspend fun delete(ctx: Context, profileId: String) {
        val remaining = profilesFlow(ctx).first().filter { it.id != profileId }
        // Deleting the only profile leaves a fresh default profile, so the saved list is never
        // empty.
        val list = if (remaining.isEmpty()) listOf(defaultProfile()) else remaining
        save(ctx, list = list)
        // if we deleted active, switch to first
        val activeId = activeProfileIdFlow(ctx).first()
        if (activeId == profileId) {
            // The active id moves to the first surviving profile, and the mirror is updated to
            // match.
            AppPrefs.dataStore(ctx).edit { it[KEY_ACTIVE_PROFILE_ID] = list.first().id }
            ctx.getSharedPreferences(ACTIVE_MIRROR_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(ACTIVE_MIRROR_KEY, list.first().id)
                .apply()
        }
        unlocked.clear()
    }

    suspend fun setPin(ctx: Context, profileId: String, pinPlain: String?) {
        val normalizedPin = pinPlain?.trim().orEmpty()
        // For example, " 1234 " trims to "1234" and is accepted, while "123" and "12a4" throw. A
        // null or blank PIN skips this check and removes the PIN.
        if (normalizedPin.isNotBlank() && (normalizedPin.length !in 4..8 || !normalizedPin.all { it.isDigit() })) {
            throw IllegalArgumentException(ctx.uiText(R.string.runtime_pin_must_contain_4_8_digits_5fa7556b).toString())
        }
        // The 120,000-iteration derivation is CPU-heavy, so it runs on the Default dispatcher.
        val pinHash = if (normalizedPin.isBlank()) null else withContext(Dispatchers.Default) { createPinHash(normalizedPin) }
        val updated = profilesFlow(ctx).first().map {
            if (it.id == profileId) it.copy(pinHash = pinHash) else it
        }
        save(ctx, list = updated)
        unlocked.clear()
    }

    fun verifyPin(profileId: String, pinPlain: String, expectedHash: String): Boolean {
        val normalizedPin = pinPlain.trim()
        // The v2 format is "v2$iterations$salt$hash", so a split on '$' must give exactly four
        // parts.
        if (expectedHash.startsWith("v2$")) {
            val parts = expectedHash.split('$')
            if (parts.size != 4) return false
            val iterations = parts[1].toIntOrNull() ?: return false
            val salt = PinBase64.decodeOrNull(parts[2]) ?: return false
            val expected = PinBase64.decodeOrNull(parts[3]) ?: return false
            val candidate = derivePin(
                pin = normalizedPin,
                salt = salt,
                iterations = iterations.coerceIn(10_000, 500_000),
                bits = expected.size * 8
            )
            // MessageDigest.isEqual compares the two arrays in constant time.
            return MessageDigest.isEqual(candidate, expected)
        }
        // The legacy form is a lowercase hex SHA-256 of "profileId:pin", so it only matches under
        // the same profile id.
        return legacyPinHash(profileId, normalizedPin) == expectedHash
    }

    suspend fun setLockedCategories(
        ctx: Context,
        profileId: String,
        live: List<Long>,
        movies: List<Long>,
        series: List<Long>
    ) {
        val updated = profilesFlow(ctx).first().map {
            if (it.id == profileId) {
                it.copy(
                    lockedLiveCategories = live.distinct(),
                    lockedMovieCategories = movies.distinct(),
                    lockedSeriesCategories = series.distinct()
                )
            } else it
        }
        save(ctx, list = updated)
        unlocked.clear()
    }

    suspend fun isCategoryLocked(ctx: Context, type: LockedType, categoryId: Long): Boolean {
        val p = activeProfile(ctx)
        val lockedList = when (type) {
            LockedType.LIVE -> p.lockedLiveCategories
            LockedType.MOVIE -> p.lockedMovieCategories
            LockedType.SERIES -> p.lockedSeriesCategories
        }
        // Unlock timestamps are consulted only for categories that are actually locked.
        if (!lockedList.contains(categoryId)) return false

        val k = key(type, categoryId)
        val ts = unlocked[k]
        if (ts != null) {
            // Unlock is temporary and expires after UNLOCK_TTL_MS.
            if (System.currentTimeMillis() - ts <= UNLOCK_TTL_MS) return false
            // An expired entry is removed, so the next check does not compare it again.
            unlocked.remove(k)
        }
        return true
    }

    /**
     * The unlock is not tied to a profile. It lasts until the TTL passes or one of the clearing
     * calls runs.
     */
    fun markUnlocked(type: LockedType, categoryId: Long) {
        unlocked[key(type, categoryId)] = System.currentTimeMillis()
    }

    /**
     * Non-suspending callers read the mirror here, and get "default" when it is unset or blank.
     */
    fun activeProfileIdNow(ctx: Context): String =
        ctx.applicationContext.getSharedPreferences(ACTIVE_MIRROR_PREFS, Context.MODE_PRIVATE)
            .getString(ACTIVE_MIRROR_KEY, "default")
            .orEmpty()
            .ifBlank { "default" }

    private fun key(type: LockedType, categoryId: Long): String = "${type.name}:$categoryId"

    private suspend fun save(ctx: Context, list: List<UserProfile>) {
        // The whole list is replaced in a single edit. Callers must pass the complete list, not
        // just the changed entries.
        AppPrefs.dataStore(ctx).edit { it[KEY_PROFILES_JSON] = adapter.toJson(list) }
    }

    private fun defaultProfile(): UserProfile = UserProfile(id = "default", name = "Default")

    private const val PIN_ITERATIONS = 120_000
    /**
     * 30 × 60 × 1000 = 1,800,000 ms, which is thirty minutes.
     */
    private const val UNLOCK_TTL_MS = 30 * 60 * 1000L

    /**
     * This produces "v2$120000$<salt>$<hash>" with a fresh random 16-byte salt, so the same PIN
     * hashes differently each time.
     */
    internal fun createPinHash(pin: String): String {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val bits = 256
        val derived = derivePin(pin.trim(), salt, PIN_ITERATIONS, bits)
        return listOf("v2", PIN_ITERATIONS.toString(), PinBase64.encode(salt), PinBase64.encode(derived))
            .joinToString("$")
    }

    private fun derivePin(pin: String, salt: ByteArray, iterations: Int, bits: Int): ByteArray {
        val spec = PBEKeySpec(pin.toCharArray(), salt, iterations, bits)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).encoded
        } finally {
            // The finally block clears the PIN chars held by the spec even when key generation
            // throws.
            spec.clearPassword()
        }
    }

    private fun legacyPinHash(profileId: String, pin: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        val data = "$profileId:${pin}".toByteArray(Charsets.UTF_8)
        return md.digest(data).joinToString("") { "%02x".format(it) }
    }

    enum class LockedType { LIVE, MOVIE, SERIES }
}
