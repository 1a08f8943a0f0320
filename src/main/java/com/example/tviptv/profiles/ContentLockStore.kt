/*
 * Stores per-item content locks in private SharedPreferences and puts locked items behind the
 * active profile's PIN. Lock flags sit under SHA-256 hashes of provider scope, profile id and
 * content key, so one item is locked separately per provider and profile. An older key without the
 * provider scope is also read, but only while the default catalog database is active. ensureAccess
 * checks isLocked, prompts through PinGate, verifies with ProfilesStore and records the unlock in
 * memory, and isLocked honours that unlock for 30 minutes. toggle flips the stored flag and drops
 * any session unlock for the item.
 */
package com.example.tviptv.profiles

import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.example.tviptv.R
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.localization.uiText
import com.example.tviptv.providers.ProviderAccountsStore
import com.example.tviptv.ui.util.DeltaToast
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

object ContentLockStore {
    private const val PREFS = "delta_content_locks_v1"
    /**
     * 30 × 60 × 1000 = 1,800,000 ms, the 30-minute life of a session unlock.
     */
    private const val UNLOCK_TTL_MS = 30L * 60L * 1000L

    // Storage key -> time of the last successful PIN unlock in this process.
    private val sessionUnlocks = ConcurrentHashMap<String, Long>()

    /**
     * The session unlock is looked up only under the scoped key, even when the lock flag came from
     * the unscoped key.
     */
    fun isLocked(context: Context, item: LibraryItem): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val primary = storageKey(context, item.key)
        // Keys without the provider scope are only honoured for the default catalog database.
        val locked = prefs.getBoolean(primary, false) ||
            (ProviderAccountsStore.activeCatalogDatabaseNow(context) == "catalog.db" &&
                prefs.getBoolean(legacyStorageKey(context, item.key), false))
        if (!locked) return false
        val unlockedAt = sessionUnlocks[primary] ?: return true
        // An unlock made at time t counts until t + UNLOCK_TTL_MS. After that the entry is
        // removed, so the item reads as locked again.
        if (System.currentTimeMillis() - unlockedAt > UNLOCK_TTL_MS) {
            sessionUnlocks.remove(primary)
            return true
        }
        return false
    }

    /**
     * Returns false when the profile has no PIN, when the prompt returns null, or when the PIN is
     * wrong. A toast is shown in the first and last of these cases.
     */
    suspend fun ensureAccess(activity: FragmentActivity, item: LibraryItem): Boolean {
        if (!isLocked(activity, item)) return true
        val profile = ProfilesStore.activeProfile(activity)
        val expected = profile.pinHash?.trim().orEmpty()
        if (expected.isBlank()) {
            DeltaToast.show(
                activity,
                uiText(activity, R.string.runtime_set_a_profile_pin_before_opening_locked_2ed7e733),
                true,
            )
            return false
        }
        val pin = PinGate.prompt(
            activity,
            uiText(activity, R.string.runtime_locked_content),
            uiText(activity, R.string.runtime_profile_value, profile.name),
        ) ?: return false
        if (!ProfilesStore.verifyPin(profile.id, pin, expected)) {
            DeltaToast.show(activity, uiText(activity, R.string.runtime_wrong_pin_fb524178), false)
            return false
        }
        // Stored under the scoped key because that is the key isLocked checks.
        sessionUnlocks[storageKey(activity, item.key)] = System.currentTimeMillis()
        return true
    }

    /**
     * Returns the new lock state. When the profile has no PIN it returns null and leaves the
     * stored flags unchanged.
     */
    suspend fun toggle(activity: FragmentActivity, item: LibraryItem): Boolean? {
        val profile = ProfilesStore.activeProfile(activity)
        if (profile.pinHash.isNullOrBlank()) {
            DeltaToast.show(activity, uiText(activity, R.string.runtime_set_a_pin_in_settings_account_before_873a7093), true)
            return null
        }
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val key = storageKey(activity, item.key)
        val legacyKey = legacyStorageKey(activity, item.key)
        val isLocked = prefs.getBoolean(key, false) ||
            (ProviderAccountsStore.activeCatalogDatabaseNow(activity) == "catalog.db" &&
                prefs.getBoolean(legacyKey, false))
        prefs.edit().apply {
            if (isLocked) {
                remove(key)
                // The unscoped key is cleared only under the default catalog, the same condition
                // under which isLocked reads it.
                if (ProviderAccountsStore.activeCatalogDatabaseNow(activity) == "catalog.db") {
                    remove(legacyKey)
                }
            } else {
                putBoolean(key, true)
            }
        }.apply()
        // Dropping the session entry means a freshly locked item asks for the PIN right away.
        sessionUnlocks.remove(key)
        return !isLocked
    }

    /**
     * Hashes "scope|profileId|contentKey", so a change of provider or profile gives a different
     * key for the same item.
     */
    private fun storageKey(context: Context, contentKey: String): String {
        return hash(
            "${ProviderAccountsStore.activeScopeNow(context)}|" +
                "${ProfilesStore.activeProfileIdNow(context)}|$contentKey",
        )
    }

    private fun legacyStorageKey(context: Context, contentKey: String): String {
        return hash("${ProfilesStore.activeProfileIdNow(context)}|$contentKey")
    }

    private fun hash(source: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(source.toByteArray(Charsets.UTF_8))
        // Masking with 0xff maps each signed byte to 0..255, so it prints as two hex digits and
        // the result is a 64-character string.
        return bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
