/*
 * Writes the movie list filter: the sort key is trimmed, with a default used when it is blank, and
 * both year bounds are clamped.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveMoviesFilterBlock(
    private val sort: String,
    private val yearMin: Int,
    private val yearMax: Int,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[AppPrefs.KEY_MOVIES_SORT] = sort.trim().ifBlank { "AZ" }
        // Each bound is clamped to 0..3000 on its own, so a yearMin of 2020 with a yearMax of 1990
        // is stored unchanged.
        preferences[AppPrefs.KEY_MOVIES_YEAR_MIN] = yearMin.coerceIn(0, 3000)
        preferences[AppPrefs.KEY_MOVIES_YEAR_MAX] = yearMax.coerceIn(0, 3000)
    }
}
