/*
 * Saves the last movies category id with surrounding whitespace trimmed, so " 12 " is stored as
 * "12".
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal class SetLastMoviesCategoryEdit(
    private val categoryId: String,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[AppPrefs.KEY_LAST_CAT_MOVIES] = categoryId.trim()
    }
}
