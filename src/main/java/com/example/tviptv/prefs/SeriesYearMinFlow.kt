/*
 * Exposes the minimum series year as a Flow<Int> by collecting the upstream Preferences flow
 * through SeriesYearMinCollector, emitting one Int per snapshot.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SeriesYearMinFlow(
    private val upstream: Flow<@JvmSuppressWildcards Preferences>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(SeriesYearMinCollector(collector))
    }
}
