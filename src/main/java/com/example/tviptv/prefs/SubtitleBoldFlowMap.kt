/*
 * Maps a Preferences flow to a Boolean flow by collecting the source through
 * SubtitleBoldFlowMapCollector.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SubtitleBoldFlowMap(private val source: Flow<Preferences>) :
    Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Suspends until source completes or is cancelled.
        source.collect(SubtitleBoldFlowMapCollector(collector))
    }
}
