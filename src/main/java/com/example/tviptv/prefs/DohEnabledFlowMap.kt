package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Whether DNS-over-HTTPS is enabled. Defaults to `true` when unset.
 */
class DohEnabledFlowMap(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {

    /**
     * Equal values are passed on for every upstream snapshot; nothing here drops repeats.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(DohEnabledFlowMapCollector(collector))
    }
}
