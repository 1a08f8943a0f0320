/*
 * Toggles an item's favorite state, redraws the posters so the change shows, then confirms with a
 * short toast.
 */
package com.example.tviptv.ui

import com.example.tviptv.R
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.library.LibraryStore
import com.example.tviptv.localization.uiText
import com.example.tviptv.ui.util.DeltaToast

internal suspend fun favoriteToggleAction(activity: SeriesSectionActivity, item: LibraryItem) {
    LibraryStore.toggleFavorite(activity, item)
    // The toast text is the same whichever way the favorite flipped.
    activity.posterAdapter.refresh()
    DeltaToast.show(activity, uiText(activity, R.string.runtime_saved_c0ae8f6e), isLong = false)
}
