/*
 * Maps a Preferences flow to an Int flow of milliseconds through SubtitleDelayMsFlowMapCollector.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SubtitleDelayMsFlowMap(
    private val source: Flow<Preferences>
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // Suspends until source completes or is cancelled.
        source.collect(SubtitleDelayMsFlowMapCollector(collector))
    }
}
