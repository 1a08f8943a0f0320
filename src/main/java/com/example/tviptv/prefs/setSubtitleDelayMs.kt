/*
 * Stores the subtitle delay in milliseconds, limited to plus or minus 300,000.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.ranges.coerceIn

internal fun setSubtitleDelayMs(preferences: MutablePreferences, delayMs: Long) {
    // For example, 400_000 becomes 300_000, and the clamp keeps toInt() within Int range.
    val clamped = delayMs.coerceIn(-300_000L, 300_000L)
    preferences[AppPrefs.KEY_SUB_DELAY_MS] = clamped.toInt()
}
