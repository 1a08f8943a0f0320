/*
 * Reads the stored TMDB API key, passes it through CredentialVault.decryptOrLegacy and forwards
 * the result as a String.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import com.example.tviptv.security.CredentialVault
import kotlinx.coroutines.flow.FlowCollector

class TmdbApiKeyFlowCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    public override suspend fun emit(value: Preferences) {
        // A missing key is passed in as an empty string, and a null result is emitted as an empty
        // string.
        collector.emit(CredentialVault.decryptOrLegacy(value[AppPrefs.KEY_TMDB_API_KEY] ?: "") ?: "")
    }
}
