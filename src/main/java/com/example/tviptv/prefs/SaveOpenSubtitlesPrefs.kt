/*
 * Writes the OpenSubtitles API key, username and password into a DataStore edit, trimming each and
 * passing it through CredentialVault.encrypt before storing.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.MutablePreferences
import com.example.tviptv.security.CredentialVault

internal suspend fun MutablePreferences.saveOpenSubtitlesPrefs(
    apiKey: String,
    username: String,
    password: String
) {
    this[AppPrefs.KEY_OSUB_API_KEY] = CredentialVault.encrypt(apiKey.trim())
    this[AppPrefs.KEY_OSUB_USER] = CredentialVault.encrypt(username.trim())
    this[AppPrefs.KEY_OSUB_PASS] = CredentialVault.encrypt(password.trim())
}
