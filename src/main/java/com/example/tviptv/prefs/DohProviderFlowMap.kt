package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Which DoH provider to use, stored as a string. Defaults to `"cloudflare"` when unset.
 */
class DohProviderFlowMap(
    private val upstream: Flow<Preferences>,
) : Flow<String> {

    /**
     * The stored string is not checked here, so any saved name, known or not, reaches collectors.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(DohProviderFlowMapCollector(collector))
    }
}
