/*
 * Maps a Preferences flow to the movies sort string by routing each collection through a new
 * MoviesSortCollector.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MoviesSortFlow(private val upstream: Flow<Preferences>) : Flow<String> { override suspend fun collect(collector: FlowCollector<String>) { upstream.collect(MoviesSortCollector(collector)) } }
