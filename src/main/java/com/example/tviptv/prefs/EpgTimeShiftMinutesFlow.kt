/*
 * Turns each preferences snapshot into the Int stored under KEY_EPG_TIME_SHIFT_MINUTES, or 0 when
 * that key is absent.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class EpgTimeShiftMinutesFlow(
    private val source: Flow<Preferences>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // Emits once per upstream snapshot, even when this value is unchanged.
        source.collect { prefs ->
            collector.emit(prefs[AppPrefs.KEY_EPG_TIME_SHIFT_MINUTES] ?: 0)
        }
    }
}
