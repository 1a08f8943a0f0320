/*
 * Feeds one paging result to the poster adapter, then asks for focus on the first poster.
 */
package com.example.tviptv.ui

import androidx.paging.PagingData
import com.example.tviptv.library.LibraryItem

internal fun seriesPagingCollect(data: PagingData<LibraryItem>, activity: SeriesSectionActivity) {
    activity.posterAdapter.submitData(activity.lifecycle, data)
    activity.focusFirstPosterSoon()
}
