/*
 * Presents a Preferences flow as the live buffer profile string, collecting upstream via
 * LiveBufferProfileMappedCollector on every collect call.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LiveBufferProfileMappedFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(LiveBufferProfileMappedCollector(collector))
    }
}
