/*
 * Carries a nullable map from string keys to lists of EpisodeItem entries.
 */
package com.example.tviptv.xtream

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SeriesInfoResponse(
    val episodes: Map<String, List<EpisodeItem>>?
)
