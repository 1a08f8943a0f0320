package com.example.tviptv.prefs

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

/**
 * Mapira postavke u najveći broj ponovnih pokušaja reprodukcije (zadano 3).
 */
class PlaybackMaxRetriesFlowMap(
    private val upstream: Flow<Preferences>,
) : Flow<Int> {
    /**
     * Each collect re-collects upstream and emits one retry count per preferences snapshot.
     */
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(PlaybackMaxRetriesFlowMapCollector(collector))
    }
}
