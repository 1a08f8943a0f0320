/*
 * Stores subtitle cache limits, clamping days to 1..365 and megabytes to 10..2048, so 0 days is
 * saved as 1.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.saveSubtitleCachePrefs(
    days: Int,
    maxMb: Int
) {
    this[AppPrefs.KEY_SUB_CACHE_DAYS] = days.coerceIn(1, 365)
    this[AppPrefs.KEY_SUB_CACHE_MAX_MB] = maxMb.coerceIn(10, 2048)
}
