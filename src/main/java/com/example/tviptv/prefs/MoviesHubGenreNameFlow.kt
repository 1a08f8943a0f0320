/*
 * Re-emits each upstream Preferences value as the movies hub genre name, yielding "Action" when no
 * name is stored.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MoviesHubGenreNameFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) =
        upstream.collect { collector.emit(it[AppPrefs.KEY_MOVIES_HUB_GENRE_NAME] ?: "Action") }
}
