/*
 * Maps each preferences snapshot to a subtitle background opacity percent, defaulting to 75 when
 * unset and clamping to 0..100, so a stored 140 emits 100.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class SubtitleBackgroundOpacityPctCollector<T>(
    private val downstream: FlowCollector<Int>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val p = value as Preferences
        val pct = (p[AppPrefs.KEY_SUB_BACKGROUND_OPACITY_PCT] ?: 75).coerceIn(0, 100)
        downstream.emit(pct)
    }
}
