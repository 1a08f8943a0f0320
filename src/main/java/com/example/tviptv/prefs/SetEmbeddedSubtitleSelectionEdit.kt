/*
 * Saves the subtitle selection under key k, or removes k when the value is null, empty or only
 * whitespace, so no blank entry persists.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

internal class SetEmbeddedSubtitleSelectionEdit(
    private val value: String?,
    private val k: Preferences.Key<String>,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        if (value.isNullOrBlank()) {
            prefs.remove(k)
        } else {
            prefs[k] = value
        }
    }
}
