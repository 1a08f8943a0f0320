package com.example.tviptv.prefs

import androidx.datastore.preferences.core.MutablePreferences

/**
 * One-time bump of the subtitle size default from 5 to 7. An unset value or
 * the old default 5 becomes 7; any other value is kept. A bool migration flag
 * ensures this only runs once.
 */
internal fun MutablePreferences.migrateSubtitleFontDefaultToSeven() {
    if (this[AppPrefs.KEY_SUB_FONT_DEFAULT_7_MIGRATED] == true) return
    val current = this[AppPrefs.KEY_SUB_FONT_PCT]
    if (current == null || current == 5) this[AppPrefs.KEY_SUB_FONT_PCT] = 7
    // Set even when a custom size is kept, so a later choice of 5 is never bumped.
    this[AppPrefs.KEY_SUB_FONT_DEFAULT_7_MIGRATED] = true
}
