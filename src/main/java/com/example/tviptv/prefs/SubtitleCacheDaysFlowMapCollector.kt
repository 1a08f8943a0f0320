/*
 * Forwards one Int per Preferences snapshot, read from KEY_SUB_CACHE_DAYS.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SubtitleCacheDaysFlowMapCollector(
    private val downstream: FlowCollector<Int>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key yields 30, so empty preferences emit 30.
        downstream.emit(value[AppPrefs.KEY_SUB_CACHE_DAYS] ?: 30)
    }
}
