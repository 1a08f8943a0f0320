/*
 * Forwards the stored maximum series year from each Preferences snapshot downstream, emitting 0
 * when the key has no value.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class SeriesYearMaxCollector(
    private val collector: FlowCollector<Int>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[AppPrefs.KEY_SERIES_YEAR_MAX] ?: 0)
    }
}
