/*
 * Forwards the KEY_TV_LAST_CHANNEL_TOGGLE flag for each Preferences snapshot. Unlike the compact
 * flag, an unset key reads as true.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class TvLastChannelToggleCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[AppPrefs.KEY_TV_LAST_CHANNEL_TOGGLE] ?: true)
    }
}
