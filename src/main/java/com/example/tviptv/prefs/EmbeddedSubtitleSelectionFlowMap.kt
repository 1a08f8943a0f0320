package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Saved embedded subtitle selection for the given content key, or null if none is stored. */
class EmbeddedSubtitleSelectionFlowMap(
    private val upstream: Flow<Preferences>,
    private val contentKey: String,
) : Flow<String?> {

    /**
     * contentKey is fixed when the flow is built, so watching another item needs a new instance.
     */
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(EmbeddedSubtitleSelectionFlowMapCollector(collector, contentKey))
    }
}
