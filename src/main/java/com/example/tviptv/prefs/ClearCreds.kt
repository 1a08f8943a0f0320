/*
 * Removes the stored credentials together with the category-setup flag, the movie, series and TV
 * category whitelists and the startup movie and series categories; all other keys stay.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.MutablePreferences

private fun MutablePreferences.clearCreds() {
    remove(AppPrefs.KEY_BASE)
    remove(AppPrefs.KEY_USER)
    remove(AppPrefs.KEY_PASS)
    remove(AppPrefs.KEY_MEDIA_CATEGORY_SETUP_DONE)
    remove(AppPrefs.KEY_MOVIE_CAT_WHITELIST)
    remove(AppPrefs.KEY_SERIES_CAT_WHITELIST)
    remove(AppPrefs.KEY_TV_CAT_WHITELIST)
    remove(AppPrefs.KEY_STARTUP_MOVIE_CATEGORIES)
    remove(AppPrefs.KEY_STARTUP_SERIES_CATEGORIES)
}
