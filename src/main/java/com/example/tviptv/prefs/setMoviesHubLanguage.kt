/*
 * Saves the trimmed movies hub language code and name, each falling back on its own to "de" or
 * "German" when blank.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun setMoviesHubLanguage(preferences: MutablePreferences, code: String, name: String) {
    preferences[AppPrefs.KEY_MOVIES_HUB_LANG_CODE] = code.trim().ifBlank { "de" }
    preferences[AppPrefs.KEY_MOVIES_HUB_LANG_NAME] = name.trim().ifBlank { "German" }
}
