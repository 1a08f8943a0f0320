/*
 * Forwards the live buffer profile from each Preferences snapshot downstream, substituting
 * "stable" when the key has no stored value.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LiveBufferProfileMappedCollector(private val downstream: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val p = value
        downstream.emit(p[AppPrefs.KEY_LIVE_BUFFER_PROFILE] ?: "stable")
    }
}
