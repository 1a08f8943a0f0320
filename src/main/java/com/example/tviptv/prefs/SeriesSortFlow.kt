/*
 * Exposes the series sort setting as a Flow<String>: collecting it collects the upstream
 * Preferences flow through SeriesSortCollector, giving one string per snapshot.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SeriesSortFlow(
    private val upstream: Flow<@JvmSuppressWildcards Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(SeriesSortCollector(collector))
    }
}
