package com.example.tviptv.ui.screens

import com.example.tviptv.library.ContinueEntry

/**
 * Injecte la progression de lecture dans les adapters d'affichage liés aux séries.
 */
internal fun SeriesFragment.applyPlaybackProgress(
    progress: List<ContinueEntry>
) {
    // Rail and grid receive the same list, so both show matching progress.
    railAdapter.setPlaybackProgress(progress)
    gridAdapter.setPlaybackProgress(progress)
}
