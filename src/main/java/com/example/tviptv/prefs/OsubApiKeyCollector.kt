/*
 * Emits CredentialVault.decryptOrLegacy of each snapshot's stored Osub API key, passing an empty
 * string when unset and emitting an empty string on null.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import com.example.tviptv.security.CredentialVault
import kotlinx.coroutines.flow.FlowCollector

class OsubApiKeyCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> { override suspend fun emit(value: Preferences) { val it = value; collector.emit(CredentialVault.decryptOrLegacy(it[AppPrefs.KEY_OSUB_API_KEY] ?: "") ?: "") } }
