/*
 * Overwrites the last-sync preference with the given millisecond value, unchanged.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal fun setLastSyncMs(preferences: MutablePreferences, ms: Long) {
    preferences[AppPrefs.KEY_LAST_SYNC_MS] = ms
}
