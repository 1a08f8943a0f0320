package com.example.tviptv.ui

import androidx.paging.PagingData
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.ui.screens.PosterAdapter
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest

internal suspend fun MoviesSectionActivity.startCollect(flow: Flow<PagingData<LibraryItem>>, adapter: PosterAdapter) {
    // collectLatest cancels the previous block when newer paging data arrives, so only the latest
    // list is submitted.
    flow.collectLatest { data ->
        adapter.submitData(data)
        focusFirstPosterSoon(this, adapter)
    }
}
