/*
 * Holds one season's organized episodes with a key, a title and an optional number.
 */
package com.example.tviptv.ui.episodes

internal data class SeasonGroup(
    val key: String,
    val seasonNumber: Int?,
    val title: String,
    val episodes: List<OrganizedEpisode>
)
