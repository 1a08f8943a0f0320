/*
 * Saves subtitle settings, refreshes the language button and confirms with a toast.
 */
package com.example.tviptv.ui.screens

import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.localization.uiText

internal suspend fun SettingsFragment.saveSubtitlePreferences() {
    val ctx = context ?: return
    // Codes are stored comma-joined, so en and de become "en,de".
    val langs = selectedSubtitleLanguageCodes.joinToString(",")
    AppPrefs.saveSubtitlePrefs(ctx, b.cbSubAuto.isChecked, langs)
    updateSubtitleLanguagesButton()
    toast(uiText(R.string.runtime_saved_subtitle_preferences_e6319011))
}
