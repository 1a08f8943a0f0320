package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps stored preferences to credentials; null if any field is blank after decrypt. */
class CredsFlowMap(
    private val upstream: Flow<Preferences>,
) : Flow<XtreamCreds?> {

    /**
     * Each collector starts its own upstream collection and gets one result per preferences
     * snapshot.
     */
    override suspend fun collect(collector: FlowCollector<XtreamCreds?>) {
        upstream.collect(CredsFlowMapCollector(collector))
    }
}
