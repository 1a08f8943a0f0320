/*
 * Forwards the KEY_AUDIO_LANGS value of each preferences snapshot, or the comma-separated default
 * "hr,en,bs,sr,de" when the key is absent.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class AudioLangsFlowCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[AppPrefs.KEY_AUDIO_LANGS] ?: "hr,en,bs,sr,de")
    }
}
