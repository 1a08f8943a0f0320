/*
 * Builds a DataStore edit that stores the normalized whitelist string under the given key, or
 * removes that key when the string is blank.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

internal class SetCategoryWhitelistEdit(
    private val normalized: String,
    private val key: Preferences.Key<String>,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        if (normalized.isBlank()) {
            prefs.remove(key)
        } else {
            prefs[key] = normalized
        }
    }
}
