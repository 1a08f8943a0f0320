/*
 * Streams a paging flow into the poster grid through seriesPagingCollect.
 */
package com.example.tviptv.ui

import androidx.paging.PagingData
import com.example.tviptv.library.LibraryItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest

internal suspend fun seriesPagingStart(flow: Flow<PagingData<LibraryItem>>, activity: SeriesSectionActivity) {
    // If a newer emission arrives while the block is still running, collectLatest cancels the
    // block.
    flow.collectLatest { data ->
        seriesPagingCollect(data, activity)
    }
}
