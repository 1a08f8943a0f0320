/*
 * Turns each Preferences snapshot into the stored subtitle outline flag and forwards it
 * downstream.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SubtitleOutlineFlowCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    public override suspend fun emit(value: Preferences) {
        // An absent key yields true.
        collector.emit(value[AppPrefs.KEY_SUB_OUTLINE] ?: true)
    }
}
