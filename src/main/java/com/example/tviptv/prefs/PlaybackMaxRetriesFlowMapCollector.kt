package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Mapira postavke u najveći broj ponovnih pokušaja reprodukcije (zadano 3).
 */
class PlaybackMaxRetriesFlowMapCollector<T>(
    private val downstream: FlowCollector<Int>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A missing key yields 3; a stored value passes through without clamping here.
        downstream.emit((value as Preferences)[AppPrefs.KEY_PLAYBACK_MAX_RETRIES] ?: 3)
    }
}
