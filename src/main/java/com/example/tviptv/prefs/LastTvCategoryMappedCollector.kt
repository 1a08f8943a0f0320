/*
 * Forwards the stored last TV category from each Preferences snapshot to the wrapped collector, or
 * an empty string when unset.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LastTvCategoryMappedCollector(private val downstream: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val p = value
        downstream.emit(p[AppPrefs.KEY_LAST_CAT_TV] ?: "")
    }
}
