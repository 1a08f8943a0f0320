/*
 * Stores user-made channel categories as a JSON array in private shared preferences, under a key
 * built from the active provider account scope, so each scope keeps its own list. Every public
 * change reads the whole list, edits a mutable copy in memory, and writes it all back with a
 * synchronous commit, all under one lock so calls in this process cannot overwrite each other's
 * edits. The read step drops malformed entries, and the write step normalizes names and channel
 * ids again, so stored categories always have negative ids.
 */
package com.example.tviptv.ui.tv

import android.content.Context
import android.content.SharedPreferences
import com.example.tviptv.R
import com.example.tviptv.localization.uiText
import com.example.tviptv.providers.ProviderAccountsStore
import org.json.JSONArray
import org.json.JSONObject

object TvCustomCategoryStore {
    /**
     * Preference file name; renaming it leaves existing saved categories unread.
     */
    private const val PREFS = "tv_custom_categories_v1"
    private const val KEY_SUFFIX = "categories"
    private const val MAX_NAME_LENGTH = 48
    private val lock = Any()

    fun list(context: Context): List<TvCustomCategory> = synchronized(lock) {
        read(context)
    }

    fun find(context: Context, categoryId: Long): TvCustomCategory? {
        return list(context).firstOrNull { it.id == categoryId }
    }

    /**
     * The name is trimmed, its whitespace collapsed and cut to 48 characters before the blank and
     * case-insensitive duplicate checks, so "  News   HD " becomes "News HD" and clashes with an
     * existing "news hd".
     */
    fun create(context: Context, rawName: String, channelIds: List<Long> = emptyList()): TvCustomCategory = synchronized(lock) {
        val categories = read(context).toMutableList()
        val name = normalizedName(rawName)
        if (name.isBlank()) throw IllegalArgumentException(context.uiText(R.string.runtime_category_name_required))
        if (categories.any { it.name.equals(name, ignoreCase = true) }) {
            throw IllegalArgumentException(context.uiText(R.string.runtime_category_name_already_exists))
        }
        // Custom categories use negative ids so they never collide with provider category ids.
        var id = -System.currentTimeMillis().coerceAtLeast(1L)
        // Two creates in the same millisecond would get the same id, so step down by one until the
        // id is free, which keeps it negative.
        while (categories.any { it.id == id }) id -= 1L
        val category = TvCustomCategory(id = id, name = name, channelIds = normalizeIds(channelIds))
        categories += category
        if (!write(context, categories)) throw IllegalStateException(context.uiText(R.string.runtime_custom_category_could_not_be_saved))
        category
    }

    /**
     * Returns false when the category is missing or the commit fails. Ids are normalized, so zero,
     * negative and repeated ids are dropped and the first-seen order is kept.
     */
    fun replaceChannels(context: Context, categoryId: Long, channelIds: List<Long>): Boolean = synchronized(lock) {
        mutate(context) { categories ->
            val index = categories.indexOfFirst { it.id == categoryId }
            if (index < 0) return@mutate false
            categories[index] = categories[index].copy(channelIds = normalizeIds(channelIds))
            true
        }
    }

    fun addChannels(context: Context, categoryId: Long, channelIds: List<Long>): Boolean = synchronized(lock) {
        mutate(context) { categories ->
            val index = categories.indexOfFirst { it.id == categoryId }
            if (index < 0) return@mutate false
            // Appends, then dedupes: existing [3, 5] plus [5, 7, 0] becomes [3, 5, 7].
            categories[index] = categories[index].copy(channelIds = normalizeIds(categories[index].channelIds + channelIds))
            true
        }
    }

    fun removeChannels(context: Context, categoryId: Long, channelIds: Collection<Long>): Boolean = synchronized(lock) {
        mutate(context) { categories ->
            val index = categories.indexOfFirst { it.id == categoryId }
            if (index < 0) return@mutate false
            val remove = channelIds.toHashSet()
            categories[index] = categories[index].copy(channelIds = categories[index].channelIds.filterNot { it in remove })
            true
        }
    }

    fun moveChannels(context: Context, fromCategoryId: Long, toCategoryId: Long, channelIds: Collection<Long>): Boolean = synchronized(lock) {
        mutate(context) { categories ->
            if (fromCategoryId == toCategoryId) return@mutate false
            val fromIndex = categories.indexOfFirst { it.id == fromCategoryId }
            val toIndex = categories.indexOfFirst { it.id == toCategoryId }
            if (fromIndex < 0 || toIndex < 0) return@mutate false
            // Only positive ids move. Ids not present in the source are still appended to the
            // target.
            val moved = channelIds.filter { it > 0L }.distinct()
            val removeSet = moved.toHashSet()
            categories[fromIndex] = categories[fromIndex].copy(channelIds = categories[fromIndex].channelIds.filterNot { it in removeSet })
            categories[toIndex] = categories[toIndex].copy(channelIds = normalizeIds(categories[toIndex].channelIds + moved))
            true
        }
    }

    fun delete(context: Context, categoryId: Long): Boolean = synchronized(lock) {
        // removeAll returns false when no entry matched, so nothing is written.
        mutate(context) { categories -> categories.removeAll { it.id == categoryId } }
    }

    /**
     * Removes the key "<trimmed id>|categories" directly, whatever scope is active. A blank id
     * returns false without touching preferences.
     */
    fun clearAccount(context: Context, accountId: String): Boolean {
        val id = accountId.trim()
        if (id.isBlank()) return false
        return synchronized(lock) { prefs(context).edit().remove("$id|$KEY_SUFFIX").commit() }
    }

    /**
     * read relies on this check to discard entries whose id is zero or positive.
     */
    fun isCustomId(categoryId: Long): Boolean = categoryId < 0L

    /**
     * Callers must already hold the lock. If block returns false, the write is skipped, so failed
     * lookups leave storage untouched.
     */
    private fun mutate(context: Context, block: (MutableList<TvCustomCategory>) -> Boolean): Boolean {
        val categories = read(context).toMutableList()
        if (!block(categories)) return false
        return write(context, categories)
    }

    private fun read(context: Context): List<TvCustomCategory> {
        // A missing key gives an empty string, so the result is an empty list.
        val raw = prefs(context).getString(storageKey(context), null).orEmpty()
        if (raw.isBlank()) return emptyList()
        // Any JSON parse error gives an empty list instead of an exception.
        return runCatching {
            val array = JSONArray(raw)
            val out = mutableListOf<TvCustomCategory>()
            for (i in 0 until array.length()) {
                val item = array.optJSONObject(i) ?: continue
                val id = item.optLong("id", 0L)
                val name = normalizedName(item.optString("name"))
                if (!isCustomId(id) || name.isBlank()) continue
                val channelsArray = item.optJSONArray("channels") ?: JSONArray()
                val channels = mutableListOf<Long>()
                for (j in 0 until channelsArray.length()) {
                    val channelId = channelsArray.optLong(j, 0L)
                    if (channelId > 0L) channels += channelId
                }
                out += TvCustomCategory(id = id, name = name, channelIds = normalizeIds(channels))
            }
            // If stored entries repeat an id, the first one wins.
            out.distinctBy { it.id }
        }.getOrNull().orEmpty()
    }

    private fun write(context: Context, categories: List<TvCustomCategory>): Boolean {
        val array = JSONArray()
        categories.forEach { category ->
            array.put(
                JSONObject()
                    .put("id", category.id)
                    .put("name", normalizedName(category.name))
                    .put("channels", JSONArray(normalizeIds(category.channelIds)))
            )
        }
        // commit blocks until the write finishes and reports success, which callers turn into a
        // false result or an exception.
        return prefs(context).edit().putString(storageKey(context), array.toString()).commit()
    }

    private fun normalizedName(raw: String): String {
        // For example, "a\t\t b" becomes "a b".
        return raw.trim().replace(Regex("\\s+"), " ").take(MAX_NAME_LENGTH)
    }

    private fun normalizeIds(ids: Iterable<Long>): List<Long> {
        val seen = HashSet<Long>()
        // seen.add only runs for positive ids, so it both dedupes and keeps the first occurrence.
        return ids.filter { it > 0L && seen.add(it) }
    }

    private fun prefs(context: Context): SharedPreferences = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The key follows the scope active at call time, so switching scope switches which list every
     * method sees.
     */
    private fun storageKey(context: Context): String {
        return ProviderAccountsStore.activeScopeNow(context) + "|" + KEY_SUFFIX
    }
}
