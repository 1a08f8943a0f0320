/*
 * Hands paged library items to the grid adapter, suspending while the adapter consumes them.
 */
package com.example.tviptv.ui.screens

import androidx.paging.PagingData

import com.example.tviptv.library.LibraryItem

internal suspend fun SeriesFragment.submitSearchResults(
    items: PagingData<LibraryItem>,
) {
    gridAdapter.submitData(items)
}
