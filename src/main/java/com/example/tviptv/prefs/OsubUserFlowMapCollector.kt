package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import com.example.tviptv.security.CredentialVault
import kotlinx.coroutines.flow.FlowCollector

/**
 * Mapira postavke u dešifrirano korisničko ime iz [AppPrefs.KEY_OSUB_USER] (prazno ako ga nema).
 */
class OsubUserFlowMapCollector<T>(
    private val downstream: FlowCollector<String>,
) : FlowCollector<T> {
    /**
     * A missing key and a null result from decryptOrLegacy both emit an empty string, never null.
     */
    override suspend fun emit(value: T) {
        downstream.emit(
            CredentialVault.decryptOrLegacy((value as Preferences)[AppPrefs.KEY_OSUB_USER] ?: "") ?: ""
        )
    }
}
