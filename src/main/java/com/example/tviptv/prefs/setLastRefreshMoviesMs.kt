/*
 * Overwrites the movies last-refresh preference with the given millisecond value, unchanged.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun setLastRefreshMoviesMs(preferences: MutablePreferences, ms: Long) {
    preferences[AppPrefs.KEY_LAST_REFRESH_MOVIES_MS] = ms
}
