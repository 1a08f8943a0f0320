/*
 * Writes live playback settings: the buffer profile is trimmed, with a default used when it is
 * blank, the retry count is clamped, and the last-channel toggle is stored as given.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveLivePlaybackBlock(
    private val bufferProfile: String,
    private val maxRetries: Int,
    private val lastChannelToggle: Boolean,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[AppPrefs.KEY_LIVE_BUFFER_PROFILE] =
            bufferProfile.trim().ifBlank { "stable" }
        // Values outside 0..10 are clamped, so 15 is stored as 10 and -1 as 0.
        preferences[AppPrefs.KEY_PLAYBACK_MAX_RETRIES] = maxRetries.coerceIn(0, 10)
        preferences[AppPrefs.KEY_TV_LAST_CHANNEL_TOGGLE] = lastChannelToggle
    }
}
