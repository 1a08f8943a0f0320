/*
 * Reads the stored TMDB API key and language, then opens the genre or language picker; with a
 * blank key it only shows a toast and stops.
 */
package com.example.tviptv.ui.screens

import android.content.Context

import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.localization.uiText
import com.example.tviptv.ui.util.DeltaToast

import kotlinx.coroutines.flow.first

internal suspend fun MoviesHubFragment.onPick(ctx: Context, isGenre: Boolean) {
    val apiKey = AppPrefs.tmdbApiKeyFlow(ctx).first().trim()
    val tmdbLang = AppPrefs.tmdbLangFlow(ctx).first().trim()

    // A blank language falls back to en-US, and only the genre picker receives it.
    val stableTmdbLang = tmdbLang.ifBlank { "en-US" }

    if (apiKey.isBlank()) {
        DeltaToast.show(ctx, uiText(ctx, R.string.runtime_tmdb_api_key_not_set_e73f4012), isLong = false)
        return
    }

    if (isGenre) {
        pickGenre(apiKey, stableTmdbLang)
    } else {
        pickLanguage(apiKey)
    }
}
