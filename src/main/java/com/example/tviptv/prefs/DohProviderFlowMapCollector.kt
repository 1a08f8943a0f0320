/*
 * For each Preferences snapshot that DohProviderFlowMap passes in, emits the stored DoH provider
 * string, or "cloudflare" when the key is unset.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DohProviderFlowMapCollector(
    private val downstream: FlowCollector<String>,
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        downstream.emit(value[AppPrefs.KEY_DOH_PROVIDER] ?: "cloudflare")
    }
}
