/*
 * Writes the DoH flag and the provider string into the edit as given, with no trimming or default,
 * unlike the audio, live and movie blocks.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveNetworkBlock(
    private val dohEnabled: Boolean,
    private val provider: String,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[AppPrefs.KEY_DOH_ENABLED] = dohEnabled
        preferences[AppPrefs.KEY_DOH_PROVIDER] = provider
    }
}
