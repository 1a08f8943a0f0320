/*
 * Turns each Preferences snapshot into the DoH flag and emits it downstream, with true when the
 * key has never been written.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DohEnabledFlowMapCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        downstream.emit(value[AppPrefs.KEY_DOH_ENABLED] ?: true)
    }
}
