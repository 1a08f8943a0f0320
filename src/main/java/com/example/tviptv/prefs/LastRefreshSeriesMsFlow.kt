/*
 * Reads KEY_LAST_REFRESH_SERIES_MS from every preferences snapshot and emits it, substituting 0L
 * when the key is missing.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LastRefreshSeriesMsFlow(
    private val source: Flow<Preferences>,
) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        // Completes only when source completes; upstream errors reach the collector.
        source.collect { prefs ->
            collector.emit(prefs[AppPrefs.KEY_LAST_REFRESH_SERIES_MS] ?: 0L)
        }
    }
}
