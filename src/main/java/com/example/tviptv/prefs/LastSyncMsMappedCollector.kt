/*
 * Forwards the stored last sync time in milliseconds from each Preferences snapshot downstream,
 * emitting 0L when the key is missing.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LastSyncMsMappedCollector(private val downstream: FlowCollector<Long>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val p = value
        downstream.emit(p[AppPrefs.KEY_LAST_SYNC_MS] ?: 0L)
    }
}
