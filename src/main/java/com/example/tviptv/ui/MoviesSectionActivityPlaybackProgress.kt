package com.example.tviptv.ui

import com.example.tviptv.library.ContinueEntry
import com.example.tviptv.ui.screens.PosterAdapter

private class MoviesSectionActivityPlaybackProgress(private val adapter: PosterAdapter) {

        /**
         * Passes the entries to the adapter as given, without filtering.
         */
        private suspend operator fun invoke(entries: List<ContinueEntry>) {
            adapter.setPlaybackProgress(entries)

        }
    }
