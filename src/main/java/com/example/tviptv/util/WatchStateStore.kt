/*
 * Keeps a watched flag for library items in SharedPreferences, scoped by the active account and
 * profile: "account|profile|" followed by the content key. Only true is ever stored, so a missing
 * key means unwatched. When the active account uses "catalog.db", reads also accept older keys
 * with only a "profile|" prefix, or bare keys when the profile is "default", and unwatching or
 * clearing also removes them. Every prefix is worked out from the active account and profile at
 * the time of the call.
 */
package com.example.tviptv.util

import android.content.Context
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.profiles.ProfilesStore
import com.example.tviptv.providers.ProviderAccountsStore

object WatchStateStore {
    private const val PREFS = "delta_watch_state"

    fun isWatched(context: Context, key: String): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val scopedKey = scopedKey(context, key)
        return when {
            // A scoped key takes precedence whenever it exists, so legacy keys are only looked at
            // when the item has no scoped entry.
            prefs.contains(scopedKey) -> prefs.getBoolean(scopedKey, false)
            // Older data was stored per profile only, or without any prefix for the default profile
            isLegacyAccount(context) -> {
                val profileKey = legacyProfilePrefix(context) + key
                when {
                    prefs.contains(profileKey) -> prefs.getBoolean(profileKey, false)
                    // Bare unprefixed keys are honoured only for the "default" profile.
                    ProfilesStore.activeProfileIdNow(context) == "default" ->
                        prefs.getBoolean(key, false)
                    else -> false
                }
            }
            else -> false
        }
    }

    fun isWatched(context: Context, item: LibraryItem): Boolean {
        return isWatched(context, item.key)
    }

    fun setWatched(context: Context, key: String, watched: Boolean) {
        val editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        val scopedKey = scopedKey(context, key)
        // Unwatching removes the key, and any legacy-format key read for it, instead of storing
        // false.
        if (watched) editor.putBoolean(scopedKey, true) else {
            editor.remove(scopedKey)
            if (isLegacyAccount(context)) {
                editor.remove(legacyProfilePrefix(context) + key)
                if (ProfilesStore.activeProfileIdNow(context) == "default") editor.remove(key)
            }
        }
        editor.apply()
    }

    fun setWatched(context: Context, item: LibraryItem, watched: Boolean) {
        setWatched(context, item.key, watched)
    }

    fun toggle(context: Context, item: LibraryItem): Boolean {
        // The current state includes legacy keys, so an item marked watched only under a legacy
        // key flips to unwatched, and setWatched then removes that legacy key as well.
        val next = !isWatched(context, item)
        setWatched(context, item, next)
        return next
    }

    fun allWatchedKeys(context: Context): Set<String> {
        // Returns content keys with their prefixes removed, so one item found under both scoped
        // and legacy keys appears once in the resulting set.
        val all = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).all
        val prefix = profilePrefix(context)
        val scoped = all
            .filterKeys { key -> key.startsWith(prefix) && all[key] == true }
            .keys
            .map { key -> key.removePrefix(prefix) }
            .toSet()
        if (!isLegacyAccount(context)) return scoped
        val legacyPrefix = legacyProfilePrefix(context)
        val legacyProfile = all
            .filterKeys { key -> key.startsWith(legacyPrefix) && all[key] == true }
            .keys
            .map { key -> key.removePrefix(legacyPrefix) }
            .toSet()
        val legacyDefault = if (ProfilesStore.activeProfileIdNow(context) == "default") {
            all
                .filterKeys { key -> !key.contains('|') && all[key] == true }
                .keys
        } else {
            emptySet()
        }
        return scoped + legacyProfile + legacyDefault
    }

    /**
     * Removes only the active account-and-profile keys and leaves legacy keys in place, so on a
     * "catalog.db" account those items still read as watched afterwards.
     */
    fun clearAll(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val prefix = profilePrefix(context)
        val editor = prefs.edit()
        prefs.all.keys
            .filter { it.startsWith(prefix) }
            .forEach { editor.remove(it) }
        editor.apply()
    }

    fun clearAccount(context: Context, accountId: String, includeLegacy: Boolean) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // This prefix matches keys for every profile under the account, not only the active one.
        val prefix = "$accountId|"
        val editor = prefs.edit()
        prefs.all.keys
            .filter { it.startsWith(prefix) }
            .forEach { editor.remove(it) }
        if (includeLegacy) {
            // Legacy keys carry at most a profile prefix, so they have one separator or none
            prefs.all.keys
                .filter { key -> key.count { it == '|' } <= 1 }
                .forEach { editor.remove(it) }
        }
        editor.apply()
    }

    /**
     * For example, account "a1", profile "p2" and key "m9" give "a1|p2|m9", and the legacy form is
     * "p2|m9".
     */
    private fun profilePrefix(context: Context): String =
        "${ProviderAccountsStore.activeScopeNow(context)}|${legacyProfilePrefix(context)}"

    private fun legacyProfilePrefix(context: Context): String =
        "${ProfilesStore.activeProfileIdNow(context)}|"

    private fun scopedKey(context: Context, contentKey: String): String =
        profilePrefix(context) + contentKey

    private fun isLegacyAccount(context: Context): Boolean =
        ProviderAccountsStore.activeCatalogDatabaseNow(context) == "catalog.db"
}
