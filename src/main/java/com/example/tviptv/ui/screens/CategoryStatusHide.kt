/*
 * After a delay, hides the category status only if it still shows this message, so a newer status
 * set meanwhile stays visible.
 */
package com.example.tviptv.ui.screens

import android.view.View
import kotlinx.coroutines.delay

internal suspend fun MoviesHubFragment.hideCategoryStatus(autoHideMillis: Long, message: String) {
    delay(autoHideMillis)
    val binding = _binding ?: return
    if (binding.tvCategoryLoadStatus.text.toString() == message) {
        binding.tvCategoryLoadStatus.visibility = View.GONE
    }
}
