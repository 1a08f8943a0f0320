/*
 * Maps each preferences snapshot to the Long stored under KEY_LAST_REFRESH_MOVIES_MS, or 0L when
 * none is stored.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LastRefreshMoviesMsFlow(
    private val source: Flow<Preferences>,
) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        // With 0L as the fallback, callers cannot tell an unset key from a stored 0.
        source.collect { prefs ->
            collector.emit(prefs[AppPrefs.KEY_LAST_REFRESH_MOVIES_MS] ?: 0L)
        }
    }
}
