/*
 * Maps a Preferences flow to the hub language name by routing each collection through a new
 * MoviesHubLangNameCollector.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MoviesHubLangNameFlow(private val upstream: Flow<Preferences>) : Flow<String> { override suspend fun collect(collector: FlowCollector<String>) { upstream.collect(MoviesHubLangNameCollector(collector)) } }
