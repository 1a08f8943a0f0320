/*
 * Stores the TV category id trimmed; blank input is kept as an empty string, not removed.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun setLastTvCategory(preferences: MutablePreferences, categoryId: String) {
    preferences[AppPrefs.KEY_LAST_CAT_TV] = categoryId.trim()
}
