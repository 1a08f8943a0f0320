/*
 * Exposes a Preferences flow as a String flow by collecting upstream through
 * LastTvCategoryMappedCollector, which emits once per snapshot.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LastTvCategoryMappedFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(LastTvCategoryMappedCollector(collector))
    }
}
