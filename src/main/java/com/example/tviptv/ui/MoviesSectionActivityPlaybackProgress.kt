/*
 * Hands the list of continue entries straight to the poster adapter's playback-progress setter,
 * adding no logic of its own.
 */
package com.example.tviptv.ui

import com.example.tviptv.library.ContinueEntry
import com.example.tviptv.ui.screens.PosterAdapter

internal class MoviesSectionActivityPlaybackProgress(private val adapter: PosterAdapter) {

        suspend operator fun invoke(entries: List<ContinueEntry>) {
            adapter.setPlaybackProgress(entries)

        }
    }
