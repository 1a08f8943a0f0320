/*
 * Stores the TMDB key and language exactly as typed, without trimming or validation, and saves a
 * null field text as an empty string.
 */
package com.example.tviptv.ui.screens

import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.localization.uiText

internal suspend fun SettingsFragment.saveTmdbSettings() {
    val ctx = context ?: return
    val key = b.etTmdbApiKey.text?.toString() ?: ""
    val lang = b.etTmdbLang.text?.toString() ?: ""
    AppPrefs.saveTmdb(ctx, key, lang)
    toast(uiText(R.string.runtime_saved_tmdb_settings_e6cd7361))
}
