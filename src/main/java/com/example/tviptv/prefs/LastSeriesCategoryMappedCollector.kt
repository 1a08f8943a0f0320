/*
 * Forwards, for each Preferences snapshot, the stored last series category to the wrapped
 * collector, or an empty string when unset.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LastSeriesCategoryMappedCollector(private val downstream: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val p = value
        downstream.emit(p[AppPrefs.KEY_LAST_CAT_SERIES] ?: "")
    }
}
