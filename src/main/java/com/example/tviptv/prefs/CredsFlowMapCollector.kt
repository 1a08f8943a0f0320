package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import com.example.tviptv.providers.ProviderAccountsStore
import com.example.tviptv.security.CredentialVault
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits null if any field is blank after decrypt.
 */
class CredsFlowMapCollector(
    private val downstream: FlowCollector<XtreamCreds?>,
) : FlowCollector<Preferences> {

    /**
     * Trimming happens before the blank check below, so a field holding only whitespace counts as
     * missing.
     */
    override suspend fun emit(value: Preferences) {
        // A missing key is decrypted as an empty string, and a null decrypt result is also read as
        // empty.
        val u = CredentialVault.decryptOrLegacy(value[AppPrefs.KEY_USER].orEmpty()).orEmpty().trim()
        val p = CredentialVault.decryptOrLegacy(value[AppPrefs.KEY_PASS].orEmpty()).orEmpty().trim()
        val b = CredentialVault.decryptOrLegacy(value[AppPrefs.KEY_BASE].orEmpty()).orEmpty().trim()
        // This password value marks a Stalker portal account, whose base URL is normalized differently.
        val base = when {
            p == "__DELTA_STALKER_PORTAL__" ->
                ProviderAccountsStore.normalizePortalUrl(b)
            else -> AppPrefs.normalizeBaseUrl(b)
        }
        // The check runs after normalizing, so a base URL that normalizes to blank still yields
        // null.
        downstream.emit(
            if (base.isBlank() || u.isBlank() || p.isBlank()) null
            else XtreamCreds(base, u, p),
        )
    }
}
