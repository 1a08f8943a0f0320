/*
 * Counts how often each item is opened, per provider account, as integer entries keyed "<active
 * scope>|<kind raw>:<id>" in SharedPreferences. recordOpen increments the count that score
 * reports, and topIds ranks one kind's ids by count. Unscoped "<kind raw>:<id>" entries are read
 * only while the active catalog database is "catalog.db". exportJson, importJson and clearAccount
 * move or delete one scope's entries, stripping or restoring its prefix.
 */
package com.example.tviptv.faza3

import android.content.Context
import android.content.SharedPreferences
import com.example.tviptv.providers.ProviderAccountsStore
import org.json.JSONException
import org.json.JSONObject

internal object UsageStats {
    private const val PREFS = "faza3_usage_stats_v1"
    private fun key(kind: ItemKind, id: Long): String = "${kind.raw}:$id"
    private fun prefs(context: Context): SharedPreferences = context.applicationContext.getSharedPreferences(PREFS, 0)

    fun recordOpen(context: Context, kind: ItemKind, id: Long) {
        val key = scopedKey(context, kind, id)
        // score falls back to the legacy count when no scoped entry exists, so the first open in
        // legacy mode carries it over: legacy "tv:5"=4 with no scoped key writes "<scope>|tv:5"=5.
        val next = score(context, kind, id) + 1
        prefs(context).edit().putInt(key, next).apply()
    }

    fun score(context: Context, kind: ItemKind, id: Long): Int {
        val prefs = prefs(context)
        val key = scopedKey(context, kind, id)
        return when {
            // contains is checked rather than relying on a zero default, so a scoped entry, even
            // one holding 0, hides the legacy count.
            prefs.contains(key) -> prefs.getInt(key, 0)
            isLegacy(context) -> prefs.getInt(key(kind, id), 0)
            else -> 0
        }
    }

    fun topIds(context: Context, kind: ItemKind, limit: Int = 50): List<Long> {
        val wanted = kind.raw + ":"
        val prefix = accountPrefix(context)
        return prefs(context).all.asSequence()
            .filter { it.value is Int }
            .filter { entry -> entry.key.startsWith(prefix + wanted) || (isLegacy(context) && entry.key.startsWith(wanted)) }
            .mapNotNull { entry ->
                entry.key.removePrefix(prefix).removePrefix(wanted).toLongOrNull()?.let { it to entry.value as Int }
            }
            .groupBy({ it.first }, { it.second })
            .map { it.key to (it.value.maxOrNull() ?: 0) }
            .sortedByDescending { it.second }
            .take(limit)
            .map { it.first }
    }

    @Throws(JSONException::class)
    fun exportJson(context: Context): JSONObject {
        val prefs = prefs(context)
        val json = JSONObject()
        val prefix = accountPrefix(context)
        prefs.all.forEach { (key, value) ->
            when {
                value !is Int -> Unit
                key.startsWith(prefix) -> json.put(key.removePrefix(prefix), value)
                // A legacy entry is exported only when the scope has no entry for the same key, so
                // the scoped count wins whatever order the map yields.
                isLegacy(context) && !key.contains('|') && !prefs.contains(prefix + key) -> json.put(key, value)
            }
        }
        return json
    }

    fun importJson(context: Context, json: JSONObject) {
        val prefs = prefs(context)
        val prefix = accountPrefix(context)
        val editor = prefs.edit()
        prefs.all.keys.filter { it.startsWith(prefix) }.forEach(editor::remove)
        // Values that are not numbers import as 0.
        json.keys().forEach { key -> editor.putInt(prefix + key, json.optInt(key, 0)) }
        editor.apply()
    }

    fun clearAccount(context: Context, accountId: String, includeLegacy: Boolean) {
        val prefs = prefs(context)
        val prefix = "$accountId|"
        prefs.edit().apply {
            prefs.all.keys.filter { it.startsWith(prefix) }.forEach(::remove)
            if (includeLegacy) prefs.all.keys.filter { !it.contains('|') }.forEach(::remove)
        }.apply()
    }

    private fun accountPrefix(context: Context): String = "${ProviderAccountsStore.activeScopeNow(context)}|"
    private fun scopedKey(context: Context, kind: ItemKind, id: Long): String = accountPrefix(context) + key(kind, id)
    private fun isLegacy(context: Context): Boolean = ProviderAccountsStore.activeCatalogDatabaseNow(context) == "catalog.db"
}
