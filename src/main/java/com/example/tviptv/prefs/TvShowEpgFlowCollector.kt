/*
 * Maps each Preferences snapshot to its KEY_TV_SHOW_EPG value and forwards it downstream, with
 * true when the key is unset.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class TvShowEpgFlowCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(p: Preferences) {
        val value = p[AppPrefs.KEY_TV_SHOW_EPG]
        downstream.emit(value ?: true)
    }
}
