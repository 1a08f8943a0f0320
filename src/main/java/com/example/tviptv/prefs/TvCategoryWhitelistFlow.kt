/*
 * Exposes the whitelist as a String flow: each collect call subscribes to upstream again, with the
 * caller wrapped in a TvCategoryWhitelistCollector.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TvCategoryWhitelistFlow(
    private val upstream: Flow<Preferences>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(TvCategoryWhitelistCollector(collector))
    }
}
