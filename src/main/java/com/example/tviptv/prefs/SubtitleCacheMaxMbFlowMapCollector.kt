/*
 * Forwards one Int per Preferences snapshot, read from KEY_SUB_CACHE_MAX_MB.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SubtitleCacheMaxMbFlowMapCollector(
    private val downstream: FlowCollector<Int>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key yields 200, so empty preferences emit 200.
        downstream.emit(value[AppPrefs.KEY_SUB_CACHE_MAX_MB] ?: 200)
    }
}
