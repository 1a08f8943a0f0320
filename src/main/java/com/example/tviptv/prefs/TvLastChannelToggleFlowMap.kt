/*
 * Turns a Flow of Preferences into a Flow of Boolean: each collect starts a fresh upstream
 * collection through a TvLastChannelToggleCollector that wraps the downstream.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TvLastChannelToggleFlowMap(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(downstream: FlowCollector<Boolean>) {
        upstream.collect(TvLastChannelToggleCollector(downstream))
    }
}
