/*
 * Maps each Preferences snapshot from upstream to the subtitle outline flag, emitting one Boolean
 * per snapshot.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SubtitleOutlineFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    public override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Every collect call subscribes to upstream anew.
        upstream.collect(SubtitleOutlineFlowCollector(collector))
    }
}
