/*
 * Stores the series sort order and year-range filter in a DataStore edit, using "AZ" when the
 * trimmed sort is blank.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.saveSeriesFilterPrefs(
    sort: String,
    yearMin: Int,
    yearMax: Int
) {
    this[AppPrefs.KEY_SERIES_SORT] = sort.trim().ifBlank { "AZ" }
    // Each bound is clamped to 0..3000 on its own, so a minimum above the maximum is kept as
    // given.
    this[AppPrefs.KEY_SERIES_YEAR_MIN] = yearMin.coerceIn(0, 3000)
    this[AppPrefs.KEY_SERIES_YEAR_MAX] = yearMax.coerceIn(0, 3000)
}
