/*
 * Exposes the maximum series year as a Flow<Int> by collecting the upstream Preferences flow
 * through SeriesYearMaxCollector, emitting one Int per snapshot.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SeriesYearMaxFlow(
    private val upstream: Flow<@JvmSuppressWildcards Preferences>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(SeriesYearMaxCollector(collector))
    }
}
