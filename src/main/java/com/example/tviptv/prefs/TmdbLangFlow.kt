/*
 * Turns a Preferences flow into a language-string flow: each collect subscribes to upstream and
 * wraps the caller in a TmdbLangCollector.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TmdbLangFlow(
    private val upstream: Flow<Preferences>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(TmdbLangCollector(collector))
    }
}
