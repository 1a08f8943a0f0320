/*
 * Maps each Preferences snapshot from upstream to the subtitle text color string, emitting one per
 * snapshot.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SubtitleTextColorFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    public override suspend fun collect(collector: FlowCollector<String>) {
        // Every collect call subscribes to upstream anew.
        upstream.collect(SubtitleTextColorFlowCollector(collector))
    }
}
