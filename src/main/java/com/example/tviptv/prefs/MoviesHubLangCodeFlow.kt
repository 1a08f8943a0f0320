/*
 * Re-emits each upstream Preferences value as the movies hub language code, defaulting to "de"
 * while the key is unset.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MoviesHubLangCodeFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) =
        upstream.collect { collector.emit(it[AppPrefs.KEY_MOVIES_HUB_LANG_CODE] ?: "de") }
}
