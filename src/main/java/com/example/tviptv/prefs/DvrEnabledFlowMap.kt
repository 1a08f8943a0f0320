package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Whether DVR recording is enabled. Defaults to `true` when unset.
 */
class DvrEnabledFlowMap(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {

    /**
     * Emits once per upstream preferences snapshot, even when the flag has not changed.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(DvrEnabledFlowMapCollector(collector))
    }
}
