/*
 * Describes a subtitle search query: a required title, optional type, year, season, episode and
 * IDs, and a default language list.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CloudSubtitleSearchRequest(
    val providerTitle: String,
    val type: String? = null,
    val year: Int? = null,
    val season: Int? = null,
    val episode: Int? = null,
    val languages: List<String> = listOf("hr", "sr", "bs", "en"),
    val imdbId: String? = null,
    val tmdbId: Long? = null
)
