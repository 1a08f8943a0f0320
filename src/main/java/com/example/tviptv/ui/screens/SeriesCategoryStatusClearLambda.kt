package com.example.tviptv.ui.screens

import androidx.core.view.isVisible

import kotlinx.coroutines.delay

/**
 * Efface le statut de chargement des catégories une fois le délai écoulé.
 */
internal suspend fun SeriesFragment.clearCategoryLoadStatus(
    delayMs: Long,
    expected: String
) {
    delay(delayMs)
    val b = _binding ?: return
    // Hides only if the text is unchanged, so a newer status set during the delay stays visible.
    if (b.tvCategoryLoadStatus.text.toString() == expected) {
        b.tvCategoryLoadStatus.isVisible = false
    }
}
