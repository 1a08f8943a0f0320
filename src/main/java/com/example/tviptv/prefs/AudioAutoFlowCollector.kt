/*
 * Maps each preferences snapshot to its KEY_AUDIO_AUTO value and forwards it, using true when the
 * key is unset.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class AudioAutoFlowCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[AppPrefs.KEY_AUDIO_AUTO] ?: true)
    }
}
