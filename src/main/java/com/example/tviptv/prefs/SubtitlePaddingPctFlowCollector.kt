/*
 * Turns each Preferences snapshot into the stored subtitle padding percentage and forwards it
 * downstream.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SubtitlePaddingPctFlowCollector(private val collector: FlowCollector<Int>) : FlowCollector<Preferences> {
    public override suspend fun emit(value: Preferences) {
        // An absent key yields 6.
        collector.emit(value[AppPrefs.KEY_SUB_PADDING_PCT] ?: 6)
    }
}
