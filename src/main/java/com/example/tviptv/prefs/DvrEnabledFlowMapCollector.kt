/*
 * Emits the DVR flag from every Preferences snapshot, with true when the key is absent, so DVR
 * counts as enabled until turned off.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DvrEnabledFlowMapCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        downstream.emit(value[AppPrefs.KEY_DVR_ENABLED] ?: true)
    }
}
