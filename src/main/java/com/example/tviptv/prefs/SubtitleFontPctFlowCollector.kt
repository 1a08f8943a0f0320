/*
 * Turns each Preferences snapshot into the stored subtitle font percentage and forwards it
 * downstream.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SubtitleFontPctFlowCollector(private val collector: FlowCollector<Int>) : FlowCollector<Preferences> {
    public override suspend fun emit(value: Preferences) {
        // An absent key yields 7.
        collector.emit(value[AppPrefs.KEY_SUB_FONT_PCT] ?: 7)
    }
}
