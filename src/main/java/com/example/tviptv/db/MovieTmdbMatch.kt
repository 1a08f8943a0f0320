/*
 * Pairs a TMDB id with one movie stream's title, artwork, year, container extension and summary.
 */
package com.example.tviptv.db

data class MovieTmdbMatch(
    val tmdbId: Long,
    val streamId: Long,
    val name: String,
    val posterUrl: String?,
    val year: Int?,
    val addedAt: Long?,
    val containerExt: String?,
    val overview: String?,
    val rating: Double?
)
