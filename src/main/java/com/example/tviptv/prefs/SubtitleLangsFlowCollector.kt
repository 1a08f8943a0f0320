/*
 * Turns each Preferences snapshot into the stored subtitle language string and forwards it
 * downstream.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SubtitleLangsFlowCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    public override suspend fun emit(value: Preferences) {
        // An absent key yields "hr,sr,bs,en".
        collector.emit(value[AppPrefs.KEY_SUB_LANGS] ?: "hr,sr,bs,en")
    }
}
