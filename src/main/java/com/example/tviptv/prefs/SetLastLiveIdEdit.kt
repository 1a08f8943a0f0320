/*
 * DataStore edit that records the given live id under the last-live-id key, replacing any earlier
 * one.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal class SetLastLiveIdEdit(
    private val id: Long,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[AppPrefs.KEY_LAST_LIVE_ID] = id
    }
}
