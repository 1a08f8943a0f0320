/*
 * Emits the KEY_TV_COMPACT boolean for every Preferences snapshot, treating an unset key as false,
 * and filters out no repeated values.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class TvCompactCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[AppPrefs.KEY_TV_COMPACT] ?: false)
    }
}
