/*
 * Forwards the stored KEY_TV_FONT_SCALE integer for every Preferences snapshot, and emits 0 when
 * the key has never been written.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class TvFontScaleCollector(
    private val downstream: FlowCollector<Int>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[AppPrefs.KEY_TV_FONT_SCALE] ?: 0)
    }
}
