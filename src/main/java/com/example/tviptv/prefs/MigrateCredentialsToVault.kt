/*
 * Reads each listed credential from the read-only snapshot and writes its encrypted form into the
 * receiver, so one edit migrates them all. The base URL goes through AppPrefs normalization first,
 * and every other value is trimmed.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import com.example.tviptv.security.CredentialVault

/**
 * Encrypt any pre-existing plaintext credentials in-place. Idempotent: values
 * that [CredentialVault] already reports as encrypted are left alone.
 */
internal fun MutablePreferences.migrateCredentialsToVault(snapshot: Preferences) {
    fun migrate(key: Preferences.Key<String>, transform: (String) -> String = { it }) {
        val raw = snapshot[key].orEmpty()
        // Absent or whitespace-only values stay untouched, so no encrypted empty string is ever
        // stored.
        if (raw.isBlank() || CredentialVault.isEncrypted(raw)) return
        this[key] = CredentialVault.encrypt(transform(raw))
    }
    migrate(AppPrefs.KEY_BASE, AppPrefs::normalizeBaseUrl)
    migrate(AppPrefs.KEY_USER) { it.trim() }
    migrate(AppPrefs.KEY_PASS) { it.trim() }
    migrate(AppPrefs.KEY_OSUB_API_KEY) { it.trim() }
    migrate(AppPrefs.KEY_OSUB_USER) { it.trim() }
    migrate(AppPrefs.KEY_OSUB_PASS) { it.trim() }
    migrate(AppPrefs.KEY_TMDB_API_KEY) { it.trim() }
}
