/*
 * Saves the auto checkbox and the language list after normalization, then writes the normalized
 * list back into the field so it matches what was stored.
 */
package com.example.tviptv.ui.screens

import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.localization.uiText

internal suspend fun SettingsFragment.saveAudioSettings() {
    val ctx = context ?: return
    // A null field text is passed as an empty string, and normalizedLanguages is given a default
    // list for that case.
    val langs = normalizedLanguages(b.etAudioLangs.text?.toString() ?: "", defaultValue = "hr,en,bs,sr,de")
    AppPrefs.saveAudioPrefs(ctx, b.cbAudioAuto.isChecked, langs)
    b.etAudioLangs.setText(langs)
    toast(uiText(R.string.runtime_saved_audio_settings_039c237d))
}
