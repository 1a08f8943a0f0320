/*
 * Maps each preferences snapshot to the String under KEY_LAST_CAT_MOVIES, falling back to an empty
 * string when unset.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LastMoviesCategoryFlow(
    private val source: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collect call starts its own collection of source.
        source.collect { prefs ->
            collector.emit(prefs[AppPrefs.KEY_LAST_CAT_MOVIES] ?: "")
        }
    }
}
