/*
 * Re-emits each upstream Preferences value as the movies hub genre id, falling back to 28 when
 * absent.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MoviesHubGenreIdFlow(private val upstream: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) =
        upstream.collect { collector.emit(it[AppPrefs.KEY_MOVIES_HUB_GENRE_ID] ?: 28) }
}
