/*
 * Maps a Preferences flow to the maximum movie year by routing each collection through a new
 * MoviesYearMaxCollector.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MoviesYearMaxFlow(private val upstream: Flow<Preferences>) : Flow<Int> { override suspend fun collect(collector: FlowCollector<Int>) { upstream.collect(MoviesYearMaxCollector(collector)) } }
