/*
 * Holds one movie stream's title, artwork, TMDB link, summary, rating and metadata timestamp.
 */
package com.example.tviptv.db

data class MovieProviderState(
    val streamId: Long,
    val name: String,
    val posterUrl: String?,
    val tmdbId: Long?,
    val year: Int?,
    val overview: String?,
    val rating: Double?,
    val backdropUrl: String?,
    val metadataUpdatedAt: Long?
)
