/*
 * Toggles the item's favorite state, refreshes the screen, then shows a short toast.
 */
package com.example.tviptv.ui.screens

import com.example.tviptv.R
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.library.LibraryStore
import com.example.tviptv.localization.uiText
import com.example.tviptv.ui.util.DeltaToast

internal suspend fun MoviesHubFragment.toggleFavoritePoster(item: LibraryItem) {
    LibraryStore.toggleFavorite(requireContext(), item)
    refreshAfterLocalStateChange()
    // The same saved toast is shown whether the item was added or removed.
    DeltaToast.show(requireContext(), uiText(requireContext(), R.string.runtime_saved_c0ae8f6e), isLong = false)
}
