/*
 * Saves the movies hub genre id as given and its trimmed name.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun setMoviesHubGenre(preferences: MutablePreferences, genreId: Int, genreName: String) {
    preferences[AppPrefs.KEY_MOVIES_HUB_GENRE_ID] = genreId
    val n = genreName.trim()
    // A blank or whitespace-only name is stored as "Action" instead.
    preferences[AppPrefs.KEY_MOVIES_HUB_GENRE_NAME] = if (n.isBlank()) "Action" else n
}
