/*
 * Pairs an episode item with optional season and episode numbers and their sources, and derives a
 * zero-padded code only when both numbers exist.
 */
package com.example.tviptv.ui.episodes

import com.example.tviptv.xtream.EpisodeItem

internal data class OrganizedEpisode(
    val source: EpisodeItem,
    val seasonNumber: Int?,
    val episodeNumber: Int?,
    val seasonSource: EpisodeNumberSource,
    val episodeSource: EpisodeNumberSource
) {
    val hasCompleteSubtitleNumbers: Boolean
        get() = seasonNumber != null && episodeNumber != null

    /**
     * For example, season 1 and episode 5 give S01E05.
     */
    val code: String?
        get() = if (hasCompleteSubtitleNumbers) {
            "S%02dE%02d".format(seasonNumber, episodeNumber)
        } else {
            null
        }
}
