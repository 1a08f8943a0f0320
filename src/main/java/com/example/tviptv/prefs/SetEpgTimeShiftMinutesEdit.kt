/*
 * Stores an EPG time shift in minutes, clamped to one day either way, so 2000 becomes 1440 while
 * -90 stays -90.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal class SetEpgTimeShiftMinutesEdit(
    private val minutes: Int,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[AppPrefs.KEY_EPG_TIME_SHIFT_MINUTES] = minutes.coerceIn(-24 * 60, 24 * 60)
    }
}
