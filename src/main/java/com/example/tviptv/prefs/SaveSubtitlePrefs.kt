/*
 * Stores the auto-subtitle flag and language list, which falls back to "hr,sr,bs,en" when blank
 * after trimming.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.saveSubtitlePrefs(
    auto: Boolean,
    langs: String
) {
    this[AppPrefs.KEY_SUB_AUTO] = auto
    this[AppPrefs.KEY_SUB_LANGS] = langs.trim().ifBlank { "hr,sr,bs,en" }
}
