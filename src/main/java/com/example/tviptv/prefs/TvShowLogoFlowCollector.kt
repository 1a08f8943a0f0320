/*
 * Maps each Preferences snapshot to its KEY_TV_SHOW_LOGO value and forwards it downstream, so an
 * unset key reads as true.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class TvShowLogoFlowCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(p: Preferences) {
        val value = p[AppPrefs.KEY_TV_SHOW_LOGO]
        downstream.emit(value ?: true)
    }
}
