/*
 * Stores user-chosen titles for catalog items in one SharedPreferences file, keyed "<active
 * scope>|<kind raw>:<id>", so each provider account keeps its own names. Reads fall back to an
 * unscoped "<kind raw>:<id>" key only while the active catalog database is "catalog.db", and
 * writes only ever touch the scoped key. displayTitle layers a custom name over a caller fallback
 * and a localized untitled string. exportJson and importJson round-trip the active scope's entries
 * with the scope prefix stripped, and clearAccount deletes one account's entries, plus every
 * unscoped one if asked.
 */
package com.example.tviptv.faza3

import android.content.Context
import android.content.SharedPreferences
import com.example.tviptv.R
import com.example.tviptv.localization.uiText
import com.example.tviptv.providers.ProviderAccountsStore
import org.json.JSONException
import org.json.JSONObject

internal object CustomNameStore {
    private const val PREFS = "faza3_custom_names_v1"

    private fun key(kind: ItemKind, id: Long): String = "${kind.raw}:$id"

    fun customName(context: Context, kind: ItemKind, id: Long): String? {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, 0)
        // The scope is looked up from ProviderAccountsStore on every call, so after an account
        // switch the next read uses the new account's key.
        val value = prefs.getString(scopedKey(context, kind, id), null)
            ?: if (isLegacy(context)) prefs.getString(key(kind, id), null) else null
        // A stored blank value counts as no name, so callers fall through to their fallback.
        return value?.takeIf { it.isNotBlank() }
    }

    fun setName(context: Context, kind: ItemKind, id: Long, name: String) {
        // Trimming first means a whitespace-only name deletes the scoped entry instead of storing
        // it; a legacy unscoped name is left alone and stays readable in legacy mode.
        val clean = name.trim()
        context.applicationContext.getSharedPreferences(PREFS, 0).edit()
            .apply { if (clean.isBlank()) remove(scopedKey(context, kind, id)) else putString(scopedKey(context, kind, id), clean) }
            .apply()
    }

    fun clearName(context: Context, kind: ItemKind, id: Long) {
        context.applicationContext.getSharedPreferences(PREFS, 0).edit().remove(scopedKey(context, kind, id)).apply()
    }

    fun displayTitle(context: Context, kind: ItemKind, id: Long, fallback: String?): String {
        // Precedence is custom name, then non-blank fallback, then the localized untitled text;
        // with no custom name and fallback "  " the result is the untitled text.
        return customName(context, kind, id) ?: fallback?.takeIf { it.isNotBlank() } ?: uiText(context, R.string.runtime_untitled)
    }

    fun displayTitle(context: Context, rawType: String?, id: Long, fallback: String?): String {
        return displayTitle(context, ItemKind.from(rawType), id, fallback)
    }

    @Throws(JSONException::class)
    fun exportJson(context: Context): JSONObject {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, 0)
        val out = JSONObject()
        val prefix = accountPrefix(context)
        prefs.all.forEach { (key, value) ->
            when {
                value !is String -> Unit
                key.startsWith(prefix) -> out.put(key.removePrefix(prefix), value)
                // Keys without '|' are unscoped legacy entries; in legacy mode they are exported
                // under their own names alongside the scope's stripped keys.
                isLegacy(context) && !key.contains('|') -> out.put(key, value)
            }
        }
        return out
    }

    fun importJson(context: Context, json: JSONObject) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, 0)
        val prefix = accountPrefix(context)
        val editor = prefs.edit()
        // The active scope's entries are queued for removal first, so an import replaces rather
        // than merges; legacy keys and other accounts stay as they are, and both steps land in one
        // apply.
        prefs.all.keys.filter { it.startsWith(prefix) }.forEach(editor::remove)
        json.keys().forEach { key -> editor.putString(prefix + key, json.optString(key)) }
        editor.apply()
    }

    fun clearAccount(context: Context, accountId: String, includeLegacy: Boolean) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, 0)
        val prefix = "$accountId|"
        prefs.edit().apply {
            prefs.all.keys.filter { it.startsWith(prefix) }.forEach(::remove)
            // Only unscoped keys lack '|', which is how legacy entries are told apart from every
            // account's entries.
            if (includeLegacy) prefs.all.keys.filter { !it.contains('|') }.forEach(::remove)
        }.apply()
    }

    private fun accountPrefix(context: Context): String = "${ProviderAccountsStore.activeScopeNow(context)}|"
    private fun scopedKey(context: Context, kind: ItemKind, id: Long): String = accountPrefix(context) + key(kind, id)
    private fun isLegacy(context: Context): Boolean = ProviderAccountsStore.activeCatalogDatabaseNow(context) == "catalog.db"
}
