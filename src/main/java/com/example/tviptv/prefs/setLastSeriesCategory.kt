/*
 * Stores the series category id with surrounding whitespace trimmed; blank input is kept as an
 * empty string.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun setLastSeriesCategory(preferences: MutablePreferences, categoryId: String) {
    preferences[AppPrefs.KEY_LAST_CAT_SERIES] = categoryId.trim()
}
