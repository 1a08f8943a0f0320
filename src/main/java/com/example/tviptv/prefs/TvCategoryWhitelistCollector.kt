/*
 * Forwards the stored category whitelist string for every Preferences snapshot, emitting an empty
 * string when the key is absent.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class TvCategoryWhitelistCollector(
    private val downstream: FlowCollector<String>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[AppPrefs.KEY_TV_CAT_WHITELIST] ?: "")
    }
}
