/*
 * Overwrites the series last-refresh preference with the given millisecond value, unchanged.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun setLastRefreshSeriesMs(preferences: MutablePreferences, ms: Long) {
    preferences[AppPrefs.KEY_LAST_REFRESH_SERIES_MS] = ms
}
