/*
 * Shows a fixed list in the poster grid as static paging data, then focuses the first poster.
 */
package com.example.tviptv.ui

import androidx.paging.PagingData
import com.example.tviptv.library.LibraryItem

internal fun seriesSnapshotSubmit(activity: SeriesSectionActivity, items: List<LibraryItem>) {
    activity.posterAdapter.submitData(activity.lifecycle, PagingData.from(items))
    activity.focusFirstPosterSoon()
}
