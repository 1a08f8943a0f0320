package com.example.tviptv.prefs

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

/**
 * Mapira postavke u dešifrirano korisničko ime iz [AppPrefs.KEY_OSUB_USER] (prazno ako ga nema).
 */
class OsubUserFlowMap(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    /**
     * Each collect starts its own upstream collection and emits one decrypted name per preferences
     * snapshot.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(OsubUserFlowMapCollector(collector))
    }
}
