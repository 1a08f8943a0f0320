/*
 * Turns each Preferences snapshot into the series sort string, using "AZ" when the key is absent,
 * and emits it downstream.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class SeriesSortCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val s = value[AppPrefs.KEY_SERIES_SORT] ?: "AZ"
        collector.emit(s)
    }
}
