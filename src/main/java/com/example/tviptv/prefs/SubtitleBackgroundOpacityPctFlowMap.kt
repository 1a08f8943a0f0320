/*
 * Turns a Preferences flow into an Int flow by passing each upstream value to a collector that
 * wraps the caller's collector.
 */
package com.example.tviptv.prefs

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class SubtitleBackgroundOpacityPctFlowMap(
    private val source: Flow<Preferences>
) :
    Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // Each collect call collects source again, so every collector gets its own upstream pass.
        source.collect(
            SubtitleBackgroundOpacityPctCollector<Preferences>(
                collector
            )
        )
    }
}
