package com.example.tviptv.ui.screens

import com.example.tviptv.R

import kotlinx.coroutines.delay

/**
 * Réinitialise l'en-tête de la liste des séries après un délai.
 */
internal suspend fun SeriesFragment.resetCategoryHeader(delayMs: Long) {
    delay(delayMs)
    // The view may be destroyed during the delay; then nothing is updated.
    val b = _binding ?: return
    b.tvChannelListHeader.text =
        activeVerticalSection?.let { "${it.title}  •  ${it.items.size}" }
            ?: getString(R.string.appearance_series_heading)
}
