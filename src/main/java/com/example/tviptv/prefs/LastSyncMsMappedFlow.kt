/*
 * Turns a Preferences flow into a Long flow; every collect call routes upstream snapshots through
 * LastSyncMsMappedCollector, one value each.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LastSyncMsMappedFlow(private val upstream: Flow<Preferences>) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        upstream.collect(LastSyncMsMappedCollector(collector))
    }
}
