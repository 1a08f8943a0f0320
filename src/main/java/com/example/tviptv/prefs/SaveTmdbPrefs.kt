/*
 * Stores the trimmed TMDB API key encrypted through CredentialVault, and the language, which
 * defaults to "en-US" when blank.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.MutablePreferences
import com.example.tviptv.security.CredentialVault

internal suspend fun MutablePreferences.saveTmdbPrefs(
    apiKey: String,
    lang: String
) {
    this[AppPrefs.KEY_TMDB_API_KEY] = CredentialVault.encrypt(apiKey.trim())
    this[AppPrefs.KEY_TMDB_LANG] = lang.trim().ifBlank { "en-US" }
}
