/*
 * Saves the startup movie and series category CSV strings and sets the setup-done flag from the
 * total.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun setStartupCategories(
    preferences: MutablePreferences,
    movieCsv: String,
    seriesCsv: String,
    total: Int,
) {
    // A blank CSV removes its key rather than storing an empty string.
    if (movieCsv.isBlank()) {
        preferences.remove(AppPrefs.KEY_STARTUP_MOVIE_CATEGORIES)
    } else {
        preferences[AppPrefs.KEY_STARTUP_MOVIE_CATEGORIES] = movieCsv
    }
    if (seriesCsv.isBlank()) {
        preferences.remove(AppPrefs.KEY_STARTUP_SERIES_CATEGORIES)
    } else {
        preferences[AppPrefs.KEY_STARTUP_SERIES_CATEGORIES] = seriesCsv
    }
    // Setup counts as done only for a total from 1 to 15, so 0 or 16 stores false.
    preferences[AppPrefs.KEY_MEDIA_CATEGORY_SETUP_DONE] = total in 1..15
}
