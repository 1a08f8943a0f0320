/*
 * Writes audio preferences into one DataStore edit: the auto flag as given, and the language list
 * trimmed, with a default list used when it is blank.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveAudioPrefsBlock(
    private val auto: Boolean,
    private val langs: String,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[AppPrefs.KEY_AUDIO_AUTO] = auto
        preferences[AppPrefs.KEY_AUDIO_LANGS] =
            langs.trim().ifBlank { "hr,en,bs,sr,de" }
    }
}
