/*
 * Projection of a series row holding the cached TMDB metadata fields and their metadataUpdatedAt
 * time.
 */
package com.example.tviptv.db

data class SeriesProviderState(
    val seriesId: Long,
    val name: String,
    val posterUrl: String?,
    val tmdbId: Long?,
    val year: Int?,
    val overview: String?,
    val rating: Double?,
    val backdropUrl: String?,
    val metadataUpdatedAt: Long?
)
