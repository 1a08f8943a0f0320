/*
 * Turns a flow of preferences into a flow of the audio-auto flag by collecting upstream through
 * AudioAutoFlowCollector, one Boolean per emission.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class AudioAutoFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(AudioAutoFlowCollector(collector))
    }
}
