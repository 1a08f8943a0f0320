/*
 * Provides one category's channel order as a List<Long> flow: each collection subscribes to
 * upstream through a TvChannelOrderCollector bound to this categoryId.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TvChannelOrderFlow(
    private val upstream: Flow<Preferences>,
    private val categoryId: Long
) : Flow<List<Long>> {
    override suspend fun collect(collector: FlowCollector<List<Long>>) {
        upstream.collect(TvChannelOrderCollector(collector, categoryId))
    }
}
