package com.example.tviptv.faza3

import android.content.Context
import android.content.SharedPreferences
import com.example.tviptv.providers.ProviderAccountsStore
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local-only user lists: favorites, pinned and hidden rows.
 *
 * The sets are persisted per active provider account scope (`scope|bucket`),
 * while the legacy catalog also sees the old lists under the unprefixed keys.
 * IDs are namespaced by content kind, so Live stream id `5` and Movie id `5`
 * do not clash.
 */
internal object UserLists {

    private const val PREFS = "faza3_user_lists_v1"
    private const val FAVORITES = "favorites"
    private const val PINNED = "pinned"
    private const val HIDDEN = "hidden"

    /** `kind:id`, namespacing so Live/Movie/Series ids never clash. */
    private fun itemKey(kind: ItemKind, id: Long) = "${kind.raw}:$id"

    /**
     * Uses the application context so the same preferences file is reached from any caller's
     * context.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isFavorite(context: Context, kind: ItemKind, id: Long): Boolean =
        contains(context, FAVORITES, kind, id)

    fun isPinned(context: Context, kind: ItemKind, id: Long): Boolean =
        contains(context, PINNED, kind, id)

    fun isHidden(context: Context, kind: ItemKind, id: Long): Boolean =
        contains(context, HIDDEN, kind, id)

    fun setFavorite(context: Context, kind: ItemKind, id: Long, enabled: Boolean) =
        set(context, FAVORITES, kind, id, enabled)

    fun setPinned(context: Context, kind: ItemKind, id: Long, enabled: Boolean) =
        set(context, PINNED, kind, id, enabled)

    fun setHidden(context: Context, kind: ItemKind, id: Long, enabled: Boolean) =
        set(context, HIDDEN, kind, id, enabled)

    fun toggleFavorite(context: Context, kind: ItemKind, id: Long): Boolean {
        // Read-then-write, not atomic: two toggles racing on the same item can both read the old
        // state, and one change is lost.
        val next = !isFavorite(context, kind, id)
        setFavorite(context, kind, id, next)
        return next
    }

    fun togglePinned(context: Context, kind: ItemKind, id: Long): Boolean {
        val next = !isPinned(context, kind, id)
        setPinned(context, kind, id, next)
        return next
    }

    fun toggleHidden(context: Context, kind: ItemKind, id: Long): Boolean {
        val next = !isHidden(context, kind, id)
        setHidden(context, kind, id, next)
        return next
    }

    fun favoriteIds(context: Context, kind: ItemKind): List<Long> =
        idsForBucket(context, FAVORITES, kind)

    fun pinnedIds(context: Context, kind: ItemKind): List<Long> =
        idsForBucket(context, PINNED, kind)

    fun hiddenIds(context: Context, kind: ItemKind): List<Long> =
        idsForBucket(context, HIDDEN, kind)

    private fun contains(context: Context, bucket: String, kind: ItemKind, id: Long): Boolean {
        val preferences = prefs(context)
        val key = itemKey(kind, id)
        // The scoped set is checked first. The unprefixed set is consulted only on the legacy
        // playlist.
        val scoped = preferences.getStringSet(bucketKey(context, bucket), emptySet()).orEmpty()
        if (key in scoped) return true
        // Legacy lists are only visible for the legacy playlist.
        return isLegacy(context) && key in
            (preferences.getStringSet(bucket, emptySet()).orEmpty())
    }

    private fun idsForBucket(context: Context, bucket: String, kind: ItemKind): List<Long> {
        val prefix = "${kind.raw}:"
        val preferences = prefs(context)
        val scoped = preferences.getStringSet(bucketKey(context, bucket), emptySet()).orEmpty()
        val legacy = if (isLegacy(context)) {
            preferences.getStringSet(bucket, emptySet()).orEmpty()
        } else {
            emptySet()
        }
        // An id can sit in both sets, hence the distinct below.
        return (scoped + legacy)
            .asSequence()
            .filter { it.startsWith(prefix) }
            .mapNotNull { it.substringAfter(':', "").toLongOrNull() }
            .distinct()
            .toList()
    }

    private fun set(context: Context, bucket: String, kind: ItemKind, id: Long, enabled: Boolean) {
        val preferences = prefs(context)
        val key = bucketKey(context, bucket)
        // On the legacy playlist the unprefixed list is merged into the scoped one on every write.
        // The unprefixed key itself is written only to drop a removed item from it.
        val legacy = if (isLegacy(context)) {
            preferences.getStringSet(bucket, emptySet()).orEmpty()
        } else {
            emptySet()
        }

        // The set from getStringSet must not be mutated, so the write works on a fresh copy.
        val values = (preferences.getStringSet(key, emptySet()).orEmpty() + legacy).toMutableSet()
        val itemKey = itemKey(kind, id)
        if (enabled) values.add(itemKey) else values.remove(itemKey)
        // apply() persists asynchronously. A read right after still sees the new value in memory.
        val editor = preferences.edit().putStringSet(key, values)
        if (!enabled && itemKey in legacy) editor.putStringSet(bucket, legacy - itemKey)
        editor.apply()
    }

    /**
     * Exports this scope's favorites/pinned/hidden as a JSON object keyed by bucket
     * name; a legacy playlist also includes its unprefixed lists.
     */
    fun exportJson(context: Context): JSONObject {
        val root = JSONObject()
        for (bucket in listOf(FAVORITES, PINNED, HIDDEN)) {
            val scoped = prefs(context).getStringSet(bucketKey(context, bucket), emptySet()).orEmpty()
            val legacy = if (isLegacy(context)) {
                prefs(context).getStringSet(bucket, emptySet()).orEmpty()
            } else {
                emptySet()
            }
            val array = JSONArray()
            // Sorted as strings, so "1:10" comes before "1:9".
            for (id in (scoped + legacy).sorted()) array.put(id)
            root.put(bucket, array)
        }
        return root
    }

    /**
     * Replaces the active scope's lists with previously exported ones.
     */
    fun importJson(context: Context, json: JSONObject) {
        val editor = prefs(context).edit()
        for (bucket in listOf(FAVORITES, PINNED, HIDDEN)) {
            val key = bucketKey(context, bucket)
            // Buckets absent from the JSON end up as empty sets, so all three lists are replaced.
            // Unprefixed legacy lists are left as they are.
            editor.remove(key)
        }
        for (bucket in listOf(FAVORITES, PINNED, HIDDEN)) {
            val array = json.optJSONArray(bucket) ?: JSONArray()
            val values = LinkedHashSet<String>()
            // Entries are stored as given without checking the `kind:id` form. Unparseable ones
            // are later skipped by idsForBucket.
            for (i in 0 until array.length()) values.add(array.optString(i))
            editor.putStringSet(bucketKey(context, bucket), values)
        }
        editor.apply()
    }

    /**
     * Drop the stored favorites/pinned/hidden for [accountId]. Legacy unprefixed
     * lists are cleared only when [includeLegacy].
     */
    fun clearAccount(context: Context, accountId: String, includeLegacy: Boolean) {
        val editor = prefs(context).edit()
        for (bucket in listOf(FAVORITES, PINNED, HIDDEN)) {
            // [accountId] must equal the scope string bucketKey uses, or nothing is removed.
            editor.remove("$accountId|$bucket")
            if (includeLegacy) editor.remove(bucket)
        }
        editor.apply()
    }

    /**
     * The scope is resolved on every call, so switching the active account changes which sets
     * every method sees.
     */
    private fun bucketKey(context: Context, bucket: String): String =
        "${ProviderAccountsStore.activeScopeNow(context)}|$bucket"

    /**
     * The legacy playlist is recognised only by its catalog database file name.
     */
    private fun isLegacy(context: Context): Boolean =
        ProviderAccountsStore.activeCatalogDatabaseNow(context) == "catalog.db"
}
