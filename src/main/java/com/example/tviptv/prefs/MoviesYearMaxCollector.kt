/*
 * Forwards the stored maximum movie year from each Preferences snapshot downstream, emitting 0
 * when the key is absent.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class MoviesYearMaxCollector(private val collector: FlowCollector<Int>) : FlowCollector<Preferences> { override suspend fun emit(value: Preferences) { val it = value; collector.emit(it[AppPrefs.KEY_MOVIES_YEAR_MAX] ?: 0) } }
