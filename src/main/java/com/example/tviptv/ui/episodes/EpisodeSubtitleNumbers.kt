/*
 * Season and episode pair; EpisodeSubtitlePolicy sets both numbers or leaves both null.
 */
package com.example.tviptv.ui.episodes

internal data class EpisodeSubtitleNumbers(
    val seasonNumber: Int?,
    val episodeNumber: Int?,
)
