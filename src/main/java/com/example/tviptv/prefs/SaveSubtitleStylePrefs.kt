/*
 * Writes subtitle style settings into a DataStore edit, clamping the numbers and normalizing the
 * text color through AppPrefs.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.saveSubtitleStylePrefs(
    normalizedEdgeStyle: String,
    paddingPct: Int,
    delayMs: Int,
    background: Boolean,
    backgroundOpPct: Int,
    textColor: String,
    bold: Boolean
) {
    this[AppPrefs.KEY_SUB_EDGE_STYLE] = normalizedEdgeStyle
    // The outline flag follows the edge style and is true only for exactly "outline", so the two
    // keys agree.
    this[AppPrefs.KEY_SUB_OUTLINE] = normalizedEdgeStyle == "outline"
    this[AppPrefs.KEY_SUB_PADDING_PCT] = paddingPct.coerceIn(0, 20)
    // The delay is clamped to ±300,000 ms, which is five minutes either way.
    this[AppPrefs.KEY_SUB_DELAY_MS] = delayMs.coerceIn(-300_000, 300_000)
    this[AppPrefs.KEY_SUB_BACKGROUND_ENABLED] = background
    this[AppPrefs.KEY_SUB_BACKGROUND_OPACITY_PCT] = backgroundOpPct.coerceIn(0, 100)
    this[AppPrefs.KEY_SUB_TEXT_COLOR] = AppPrefs.normalizeSubtitleTextColor(textColor)
    this[AppPrefs.KEY_SUB_BOLD] = bold
}
