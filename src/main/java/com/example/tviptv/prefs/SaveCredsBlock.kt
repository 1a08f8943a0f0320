/*
 * Saves the encrypted base URL, user name and password in one preferences edit. If a base URL was
 * stored before and any of the three values differs, it also clears the previous account's
 * category setup, whitelists, startup categories, last positions and refresh and sync times.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.MutablePreferences
import com.example.tviptv.security.CredentialVault

internal class SaveCredsBlock(
    private val normalizedBase: String,
    private val normalizedUser: String,
    private val normalizedPass: String,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // The old base is decrypted, trimmed and passed through normalizeBaseUrl so it can be
        // compared fairly with the new base, which arrives already normalized; the old user and
        // password are only decrypted and trimmed.
        val oldB = CredentialVault
            .decryptOrLegacy(preferences[AppPrefs.KEY_BASE] ?: "")
            ?.trim()
            ?.let { AppPrefs.normalizeBaseUrl(it) }
            .orEmpty()
        val oldUser = CredentialVault.decryptOrLegacy(preferences[AppPrefs.KEY_USER] ?: "")
            ?.trim()
            .orEmpty()
        val oldP = CredentialVault.decryptOrLegacy(preferences[AppPrefs.KEY_PASS] ?: "")
            ?.trim()
            .orEmpty()
        // A blank old base counts as a first setup, so nothing is cleared then. For example, an
        // empty old base with a different new user gives changed = false.
        val changed =
            oldB.isNotBlank() &&
                (oldB != normalizedBase || oldUser != normalizedUser || oldP != normalizedPass)
        // The new values are written before the removals in the same edit, so they are saved
        // together with the cleanup.
        preferences[AppPrefs.KEY_BASE] = CredentialVault.encrypt(normalizedBase)
        preferences[AppPrefs.KEY_USER] = CredentialVault.encrypt(normalizedUser)
        preferences[AppPrefs.KEY_PASS] = CredentialVault.encrypt(normalizedPass)
        if (changed) {
            // Promijenjeni pristupni podaci: podaci prethodnog računa brišu se unutar istog edita.
            preferences.remove(AppPrefs.KEY_MEDIA_CATEGORY_SETUP_DONE)
            preferences.remove(AppPrefs.KEY_MOVIE_CAT_WHITELIST)
            preferences.remove(AppPrefs.KEY_SERIES_CAT_WHITELIST)
            preferences.remove(AppPrefs.KEY_TV_CAT_WHITELIST)
            preferences.remove(AppPrefs.KEY_STARTUP_MOVIE_CATEGORIES)
            preferences.remove(AppPrefs.KEY_STARTUP_SERIES_CATEGORIES)
            preferences.remove(AppPrefs.KEY_LAST_CAT_TV)
            preferences.remove(AppPrefs.KEY_LAST_CAT_MOVIES)
            preferences.remove(AppPrefs.KEY_LAST_CAT_SERIES)
            preferences.remove(AppPrefs.KEY_LAST_LIVE_ID)
            preferences.remove(AppPrefs.KEY_LAST_REFRESH_TV_MS)
            preferences.remove(AppPrefs.KEY_LAST_REFRESH_MOVIES_MS)
            preferences.remove(AppPrefs.KEY_LAST_REFRESH_SERIES_MS)
            preferences.remove(AppPrefs.KEY_LAST_SYNC_MS)
        }
    }
}
