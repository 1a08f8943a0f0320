/*
 * Forwards the movies sort value from each Preferences snapshot downstream, emitting "AZ" when no
 * value is stored.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class MoviesSortCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> { override suspend fun emit(value: Preferences) { val it = value; collector.emit(it[AppPrefs.KEY_MOVIES_SORT] ?: "AZ") } }
