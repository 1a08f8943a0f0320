/*
 * Maps every upstream Preferences emission to the movie category whitelist string, emitting an
 * empty string while the key is unset.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MovieCategoryWhitelistFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) =
        upstream.collect { collector.emit(it[AppPrefs.KEY_MOVIE_CAT_WHITELIST] ?: "") }
}
