/*
 * Holds one entry of a cloud content rail, with every field optional so that a JSON object missing
 * any key still parses.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonClass

/**
 * Absent keys take these defaults, so a missing genres yields an empty list rather than null.
 */
@JsonClass(generateAdapter = true)
data class CloudRailItem(
    val railKey: String? = null,
    val position: Int? = null,
    val tmdbId: Long? = null,
    val imdbId: String? = null,
    val title: String? = null,
    val originalTitle: String? = null,
    val providerTitle: String? = null,
    val catalogTitle: String? = null,
    val year: Int? = null,
    val rating: Double? = null,
    val overview: String? = null,
    val overviewLanguage: String? = null,
    val metadataLanguage: String? = null,
    val poster: String? = null,
    val backdrop: String? = null,
    val genres: List<String> = emptyList(),
    val containerExt: String? = null,
    val containerExtension: String? = null
)
