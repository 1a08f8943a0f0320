/*
 * Writes the media category setup flag, which setStartupCategories also overwrites.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun setMediaCategorySetupDone(preferences: MutablePreferences, done: Boolean) {
    preferences[AppPrefs.KEY_MEDIA_CATEGORY_SETUP_DONE] = done
}
