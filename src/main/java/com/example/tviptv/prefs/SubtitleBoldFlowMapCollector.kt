/*
 * Emits one Boolean downstream for each Preferences snapshot it receives.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class
    SubtitleBoldFlowMapCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key yields false, so every snapshot still produces a value.
        downstream.emit(value[AppPrefs.KEY_SUB_BOLD] ?: false)
    }

}
