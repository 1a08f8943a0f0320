/*
 * Shows a fixed list of items as one static page, then moves focus to the first poster.
 */
package com.example.tviptv.ui

import androidx.paging.PagingData
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.ui.screens.PosterAdapter

internal suspend fun MoviesSectionActivity.startSnapshot(adapter: PosterAdapter, items: List<LibraryItem>) {
    adapter.submitData(PagingData.from(items))
    focusFirstPosterSoon(this, adapter)
}
