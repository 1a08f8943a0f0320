/*
 * Turns each emitted preferences snapshot into the startup series categories string and passes an
 * empty string downstream when the key is unset.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class StartupSeriesCategoriesCollector<T>(
    private val downstream: FlowCollector<String>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The cast throws ClassCastException if T is anything other than Preferences.
        val p = value as Preferences
        downstream.emit(p[AppPrefs.KEY_STARTUP_SERIES_CATEGORIES] ?: "")
    }
}
