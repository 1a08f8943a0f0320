/*
 * Passes each emitted list of continue-watching entries to the poster adapter as playback
 * progress.
 */
package com.example.tviptv.ui

import com.example.tviptv.library.ContinueEntry

class SeriesPlaybackProgressCollector(private val activity: SeriesSectionActivity) {
    suspend fun emit(list: List<ContinueEntry>) {
        activity.posterAdapter.setPlaybackProgress(list)
    }
}
