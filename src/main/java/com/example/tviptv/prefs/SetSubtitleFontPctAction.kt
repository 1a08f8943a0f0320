/*
 * Stores a subtitle font percent in a preferences edit, clamped to 2..10, so a requested 15 is
 * saved as 10.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal class SetSubtitleFontPctAction(
    private val pct: Int,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        p[AppPrefs.KEY_SUB_FONT_PCT] = pct.coerceIn(2, 10)
    }
}
