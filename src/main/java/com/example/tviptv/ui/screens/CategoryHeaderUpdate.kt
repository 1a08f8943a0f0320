/*
 * After a delay, resets the list header to the active section's title and item count, or the
 * movies heading when none is active.
 */
package com.example.tviptv.ui.screens

import com.example.tviptv.R
import kotlinx.coroutines.delay

internal suspend fun MoviesHubFragment.updateCategoryHeader(autoHideMillis: Long) {
    delay(autoHideMillis)
    val binding = _binding ?: return
    binding.tvChannelListHeader.text = activeVerticalSection?.let { section ->
        "${section.title}  •  ${section.items.size}"
    } ?: getString(R.string.appearance_movies_heading)
}
