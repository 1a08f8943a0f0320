/*
 * Maps each Preferences snapshot to the stored TMDB language string and passes it on, using
 * "en-US" when the key is unset.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class TmdbLangCollector(
    private val downstream: FlowCollector<String>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[AppPrefs.KEY_TMDB_LANG] ?: "en-US")
    }
}
