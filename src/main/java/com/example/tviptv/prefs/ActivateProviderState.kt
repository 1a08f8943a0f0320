/*
 * Replaces the provider-scoped preferences with values restored from a JSON snapshot, then stores
 * encrypted connection credentials. Existing scoped keys are removed first, so keys missing from
 * the snapshot do not survive. Each snapshot row gives a name, a type tag and a value. The base
 * URL is normalized as a portal URL when the password equals the sentinel, otherwise as a regular
 * base URL.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.example.tviptv.providers.ProviderAccountsStore
import com.example.tviptv.security.CredentialVault
import org.json.JSONArray

private fun MutablePreferences.activateProviderState(
    snapshot: JSONArray,
    pass: String,
    baseUrl: String,
    user: String
) {
    // The matching keys are collected into a list before any removal, so the loop does not remove
    // entries while iterating asMap().
    val stale = asMap().keys.filter { AppPrefs.isProviderScopedKey(it.name) }
    stale.forEach { remove(it) }

    for (i in 0 until snapshot.length()) {
        // Entries that are not JSON objects are skipped.
        val row = snapshot.optJSONObject(i) ?: continue
        val name = row.optString("name").trim()
        // Only provider-scoped names are written, so a row with any other name is ignored.
        if (!AppPrefs.isProviderScopedKey(name)) continue
        // An unknown type tag writes nothing, and a missing value takes the org.json default:
        // false, 0, NaN for float and double, or an empty string.
        when (row.optString("type")) {
            "bool" -> this[booleanPreferencesKey(name)] = row.optBoolean("value")
            "int" -> this[intPreferencesKey(name)] = row.optInt("value")
            "long" -> this[longPreferencesKey(name)] = row.optLong("value")
            "float" -> this[floatPreferencesKey(name)] = row.optDouble("value").toFloat()
            "double" -> this[doublePreferencesKey(name)] = row.optDouble("value")
            "string" -> this[stringPreferencesKey(name)] = row.optString("value")
            "stringSet" -> {
                // A missing or non-array value stores an empty set, and duplicate strings collapse
                // into one entry.
                val arr = row.optJSONArray("value") ?: JSONArray()
                this[stringSetPreferencesKey(name)] = buildSet {
                    for (j in 0 until arr.length()) add(arr.optString(j))
                }
            }
        }
    }

    // A Stalker portal account is marked by a sentinel password and keeps a portal URL.
    val target = if (pass.trim() == "__DELTA_STALKER_PORTAL__") {
        ProviderAccountsStore.normalizePortalUrl(baseUrl)
    } else {
        AppPrefs.normalizeBaseUrl(baseUrl)
    }
    // The credentials are trimmed, encrypted and written after the snapshot loop.
    this[AppPrefs.KEY_BASE] = CredentialVault.encrypt(target)
    this[AppPrefs.KEY_USER] = CredentialVault.encrypt(user.trim())
    this[AppPrefs.KEY_PASS] = CredentialVault.encrypt(pass.trim())
}
