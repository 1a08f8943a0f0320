/*
 * Forwards the movies hub language name from each Preferences snapshot downstream, emitting
 * "German" when the key is absent.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class MoviesHubLangNameCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> { override suspend fun emit(value: Preferences) { val it = value; collector.emit(it[AppPrefs.KEY_MOVIES_HUB_LANG_NAME] ?: "German") } }
