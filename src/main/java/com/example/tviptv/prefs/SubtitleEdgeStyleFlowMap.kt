/*
 * Maps a Preferences flow to a String flow through SubtitleEdgeStyleFlowMapCollector, which
 * normalizes the stored edge style.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SubtitleEdgeStyleFlowMap(
    private val source: Flow<Preferences>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Suspends until source completes or is cancelled.
        source.collect(SubtitleEdgeStyleFlowMapCollector(collector))
    }
}
