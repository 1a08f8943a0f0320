/*
 * Turns a Flow of Preferences into the logo-visibility Boolean flow: each collect runs the
 * upstream through a TvShowLogoFlowCollector that wraps the downstream.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TvShowLogoFlowMap(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(downstream: FlowCollector<Boolean>) {
        upstream.collect(TvShowLogoFlowCollector(downstream))
    }
}
