/*
 * Maps each Preferences snapshot from upstream to the subtitle font percentage, emitting one Int
 * per snapshot.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SubtitleFontPctFlow(private val upstream: Flow<Preferences>) : Flow<Int> {
    public override suspend fun collect(collector: FlowCollector<Int>) {
        // Every collect call subscribes to upstream anew.
        upstream.collect(SubtitleFontPctFlowCollector(collector))
    }
}
