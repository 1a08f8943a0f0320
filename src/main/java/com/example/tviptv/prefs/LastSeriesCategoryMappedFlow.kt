/*
 * Wraps a Preferences flow so each collection subscribes upstream through
 * LastSeriesCategoryMappedCollector, yielding one category string per upstream snapshot.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LastSeriesCategoryMappedFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(LastSeriesCategoryMappedCollector(collector))
    }
}
