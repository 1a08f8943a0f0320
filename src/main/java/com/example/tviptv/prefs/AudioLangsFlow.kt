/*
 * Turns a flow of preferences into a flow of the audio-language string by collecting upstream
 * through AudioLangsFlowCollector, one String per emission.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class AudioLangsFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(AudioLangsFlowCollector(collector))
    }
}
