/*
 * Toggles the item's favorite state in the library store, refreshes the screen from local state,
 * and then shows a short saved toast.
 */
package com.example.tviptv.ui.screens

import com.example.tviptv.R
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.library.LibraryStore
import com.example.tviptv.localization.uiText
import com.example.tviptv.ui.util.DeltaToast

internal suspend fun SeriesFragment.togglePosterFavorite(item: LibraryItem) {
    LibraryStore.toggleFavorite(requireContext(), item)
    refreshAfterLocalStateChange()
    DeltaToast.show(requireContext(), requireContext().uiText(R.string.runtime_saved_c0ae8f6e), isLong = false)
}
