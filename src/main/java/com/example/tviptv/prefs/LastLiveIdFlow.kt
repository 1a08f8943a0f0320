/*
 * Maps each preferences snapshot to the Long stored under KEY_LAST_LIVE_ID, emitting 0L when
 * nothing is saved.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LastLiveIdFlow(
    private val source: Flow<Preferences>,
) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        // Repeats the same id whenever any other preference changes.
        source.collect { prefs ->
            collector.emit(prefs[AppPrefs.KEY_LAST_LIVE_ID] ?: 0L)
        }
    }
}
