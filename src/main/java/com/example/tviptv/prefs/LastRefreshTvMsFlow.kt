/*
 * Emits the Long under KEY_LAST_REFRESH_TV_MS for each preferences snapshot, defaulting to 0L when
 * unset.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LastRefreshTvMsFlow(
    private val source: Flow<Preferences>,
) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        // No deduplication, so unrelated preference writes re-emit.
        source.collect { prefs ->
            collector.emit(prefs[AppPrefs.KEY_LAST_REFRESH_TV_MS] ?: 0L)
        }
    }
}
