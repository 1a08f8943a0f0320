/*
 * Maps a Preferences flow to an Int flow of megabytes through SubtitleCacheMaxMbFlowMapCollector.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SubtitleCacheMaxMbFlowMap(
    private val source: Flow<Preferences>
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // Suspends until source completes or is cancelled.
        source.collect(SubtitleCacheMaxMbFlowMapCollector(collector))
    }
}
