/*
 * Applies the organizer's ranges to a season and episode, returning both only if both are valid.
 */
package com.example.tviptv.ui.episodes

internal object EpisodeSubtitlePolicy {
    /**
     * For example, (2, 0) returns (null, null) because episode 0 is out of range.
     */
    fun completePair(seasonNumber: Int?, episodeNumber: Int?): EpisodeSubtitleNumbers {
        val season = seasonNumber?.takeIf { it in 0..200 }
        val episode = episodeNumber?.takeIf { it in 1..2_000 }
        return if (season != null && episode != null) {
            EpisodeSubtitleNumbers(season, episode)
        } else {
            EpisodeSubtitleNumbers(null, null)
        }
    }
}
