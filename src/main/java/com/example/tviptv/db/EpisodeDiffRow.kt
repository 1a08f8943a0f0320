package com.example.tviptv.db

/**
 * Narrow projection of [EpisodeEntity] with the columns needed to compare episodes.
 */
data class EpisodeDiffRow(
    val season: Int,
    val episodeNum: Int,
    val title: String?,
    val containerExt: String?
)
