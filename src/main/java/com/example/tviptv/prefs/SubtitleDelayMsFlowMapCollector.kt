/*
 * Forwards one Int per Preferences snapshot, read from KEY_SUB_DELAY_MS.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SubtitleDelayMsFlowMapCollector(
    private val downstream: FlowCollector<Int>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key yields 0, which downstream cannot tell apart from a stored 0.
        downstream.emit(value[AppPrefs.KEY_SUB_DELAY_MS] ?: 0)
    }
}
