/*
 * Stores TV display toggles and a font scale setting in a DataStore edit.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.saveTvUiPrefs(
    showEpg: Boolean,
    showLogo: Boolean,
    compactMode: Boolean,
    fontScale: Int
) {
    this[AppPrefs.KEY_TV_SHOW_EPG] = showEpg
    this[AppPrefs.KEY_TV_SHOW_LOGO] = showLogo
    this[AppPrefs.KEY_TV_COMPACT] = compactMode
    // Clamped to 0 or 1, so for example 2 is saved as 1.
    this[AppPrefs.KEY_TV_FONT_SCALE] = fontScale.coerceIn(0, 1)
}
