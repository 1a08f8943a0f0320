/*
 * Stores the subtitle auto-load flag and selected languages in AppPrefs, then shows a confirmation
 * toast.
 */
package com.example.tviptv.ui.screens

import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.localization.uiText

internal class SubtitleLanguageSave(
    private val fragment: SettingsFragment,
    private val autoLoad: Boolean,
    private val selectedCsv: String
) {
    suspend fun run() {
        // If the fragment has no context, it returns without saving or showing anything.
        val ctx = fragment.context ?: return
        AppPrefs.saveSubtitlePrefs(ctx, autoLoad, selectedCsv)
        fragment.toast(uiText(fragment, R.string.runtime_saved_subtitle_preferences_e6319011))
    }
}
