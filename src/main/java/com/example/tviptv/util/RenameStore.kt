/*
 * Stores user-chosen display names for library items in one SharedPreferences file, under keys of
 * the form "<active account scope>|<content key>". The scope prefix is read from
 * ProviderAccountsStore on every call, so switching accounts changes which names get, all and the
 * clear methods see. When the active catalog database is LEGACY_ACCOUNT_ID, reads also fall back
 * to unprefixed entries and deletes remove them too. Names are trimmed, and a blank name always
 * means removal. The display and search helpers build on get.
 */
package com.example.tviptv.util

import android.content.Context
import android.content.SharedPreferences
import com.example.tviptv.library.ContentType
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.providers.ProviderAccountsStore
import java.util.Locale

object RenameStore {
    private const val PREFS = "delta_custom_names"
    private const val LEGACY_ACCOUNT_ID = "catalog.db"

    /**
     * Produces "<enum name>:<id>", the same name form that the rawType overload of displayTitle
     * parses back with valueOf.
     */
    fun key(type: ContentType, id: Long): String = "${type.name}:$id"

    /**
     * The item's own key wins when it is not blank, so items that carry one never use the type:id
     * form.
     */
    fun key(item: LibraryItem): String =
        item.key.ifBlank { key(item.type, item.id) }

    fun get(context: Context, contentKey: String): String? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val accountKey = storageKey(context, contentKey)
        val saved = prefs.getString(accountKey, null)
            ?: if (isLegacyAccount(context)) prefs.getString(contentKey, null) else null
        // A stored value that is whitespace only counts as no rename and yields null.
        return saved?.trim()?.takeIf { it.isNotBlank() }
    }

    fun get(context: Context, type: ContentType, id: Long): String? {
        return get(context, key(type, id))
    }

    fun set(context: Context, contentKey: String, customName: String?) {
        // A null, empty or whitespace-only name becomes "", which takes the removal branch.
        val safe = customName?.trim().orEmpty()
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .apply {
                val accountKey = storageKey(context, contentKey)
                if (safe.isBlank()) {
                    remove(accountKey)
                    // Without removing the unprefixed copy, get would fall back to it and the old
                    // legacy name would reappear.
                    if (isLegacyAccount(context)) remove(contentKey)
                } else putString(accountKey, safe)
            }
            .apply()
    }

    fun set(context: Context, item: LibraryItem, customName: String?) {
        set(context, key(item), customName)
    }

    fun clear(context: Context, item: LibraryItem) {
        set(context, item, null)
    }

    fun displayTitle(context: Context, item: LibraryItem): String {
        return get(context, key(item))?.takeIf { it.isNotBlank() } ?: item.title
    }

    fun displayTitle(
        context: Context,
        type: ContentType,
        id: Long,
        fallback: String
    ): String {
        return get(context, type, id)?.takeIf { it.isNotBlank() } ?: fallback
    }

    /** Returns [fallback] when [rawType] is not a known [ContentType] name. */
    fun displayTitle(context: Context, rawType: String, id: Long, fallback: String): String {
        val type = runCatching { ContentType.valueOf(rawType) }.getOrNull() ?: return fallback
        return displayTitle(context, type, id, fallback)
    }

    fun matches(context: Context, item: LibraryItem, queryLower: String): Boolean {
        // queryLower is not lowercased here, so callers must lowercase it themselves; a blank
        // query matches every item.
        if (queryLower.isBlank()) return true
        val original = item.title.lowercase(Locale.ROOT)
        // With no rename this is "", which cannot contain a non-blank query, so only the original
        // title can match.
        val renamed = get(context, key(item)).orEmpty().lowercase(Locale.ROOT)
        return original.contains(queryLower) || renamed.contains(queryLower)
    }

    fun all(context: Context): Map<String, String> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val prefix = accountPrefix(context)
        // Returned keys have the scope prefix stripped, so they are content keys that set and get
        // accept.
        val accountValues = prefs.all.mapNotNull { (key, value) ->
            if (!key.startsWith(prefix)) return@mapNotNull null
            val text = (value as? String)?.trim().orEmpty()
            if (text.isBlank()) null else key.removePrefix(prefix) to text
        }.toMap()
        if (!isLegacyAccount(context)) return accountValues
        // Legacy entries were stored without an account prefix.
        val legacyValues = prefs.all.mapNotNull { (key, value) ->
            if ('|' in key) return@mapNotNull null
            val text = (value as? String)?.trim().orEmpty()
            if (text.isBlank()) null else key to text
        }.toMap()
        // On a duplicate key the right-hand map wins, so scoped names override legacy ones.
        return legacyValues + accountValues
    }

    fun replaceAll(context: Context, values: Map<String, String>) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val prefix = accountPrefix(context)
        prefs.edit().apply {
            // Every scoped entry is queued for removal before the puts, so keys absent from values
            // end up deleted; unprefixed legacy entries are left alone.
            prefs.all.keys.filter { it.startsWith(prefix) }.forEach(::remove)
            values.forEach { (key, value) ->
                val safe = value.trim()
                if (key.isNotBlank() && safe.isNotBlank()) putString(prefix + key, safe)
            }
        }.apply()
    }

    fun clearAll(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val prefix = accountPrefix(context)
        prefs.edit().apply {
            prefs.all.keys.filter { it.startsWith(prefix) }.forEach(::remove)
        }.apply()
    }

    /**
     * Uses the given accountId rather than the active scope, and includeLegacy removes every key
     * without a '|'.
     */
    fun clearAccount(context: Context, accountId: String, includeLegacy: Boolean) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val prefix = "$accountId|"
        prefs.edit().apply {
            prefs.all.keys.filter { it.startsWith(prefix) }.forEach(::remove)
            if (includeLegacy) prefs.all.keys.filter { '|' !in it }.forEach(::remove)
        }.apply()
    }

    private fun accountPrefix(context: Context): String {
        return ProviderAccountsStore.activeScopeNow(context) + "|"
    }

    private fun storageKey(context: Context, contentKey: String): String {
        return "${accountPrefix(context)}$contentKey"
    }

    private fun isLegacyAccount(context: Context): Boolean {
        return ProviderAccountsStore.activeCatalogDatabaseNow(context) == LEGACY_ACCOUNT_ID
    }
}
