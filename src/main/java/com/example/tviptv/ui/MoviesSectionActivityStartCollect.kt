package com.example.tviptv.ui

import androidx.paging.PagingData
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.ui.screens.PosterAdapter
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal suspend fun MoviesSectionActivity.startCollect(flow: Flow<PagingData<LibraryItem>>, adapter: PosterAdapter) {
    // collectLatest cancels the previous block when newer paging data arrives, so only the latest
    // list is submitted. submitData suspends while the data is live, so focus waits for its first pages.
    flow.collectLatest { data ->
        coroutineScope {
            launch { adapter.onPagesUpdatedFlow.first(); focusFirstPosterSoon(this@startCollect, adapter) }
            adapter.submitData(data)
        }
    }
}
