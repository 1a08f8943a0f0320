/*
 * Maps each emitted preferences snapshot to the subtitle background enabled flag, emitting true
 * downstream when the key has never been written.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class SubtitleBackgroundEnabledCollector<T>(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val p = value as Preferences
        downstream.emit(p[AppPrefs.KEY_SUB_BACKGROUND_ENABLED] ?: true)
    }
}
