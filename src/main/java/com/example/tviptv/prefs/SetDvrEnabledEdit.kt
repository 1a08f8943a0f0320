/*
 * DataStore edit that writes the given flag to the DVR-enabled key, overwriting any earlier value.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal class SetDvrEnabledEdit(
    private val enabled: Boolean,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[AppPrefs.KEY_DVR_ENABLED] = enabled
    }
}
