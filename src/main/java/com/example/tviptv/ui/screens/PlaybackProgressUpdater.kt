/*
 * Pushes one continue-watching list to both the rail and grid adapters, so both show the same
 * playback progress.
 */
package com.example.tviptv.ui.screens

import com.example.tviptv.library.ContinueEntry

internal class PlaybackProgressUpdater(private val fragment: MoviesHubFragment) {
	suspend fun update(list: List<ContinueEntry>) {
		fragment.railAdapter.setPlaybackProgress(list)
		fragment.gridAdapter.setPlaybackProgress(list)
	}
}
