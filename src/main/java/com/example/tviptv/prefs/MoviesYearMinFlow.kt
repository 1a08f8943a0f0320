/*
 * Maps a Preferences flow to the minimum movie year by routing each collection through a new
 * MoviesYearMinCollector.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MoviesYearMinFlow(private val upstream: Flow<Preferences>) : Flow<Int> { override suspend fun collect(collector: FlowCollector<Int>) { upstream.collect(MoviesYearMinCollector(collector)) } }
