package com.example.tviptv.db

/**
 * updatedAt defaults to when this object is built, and copy() keeps the old stamp unless it is
 * given again.
 */
data class SeriesEntity(
    val seriesId: Long,
    val categoryId: Long,
    val name: String,
    // originalna nazwa dostawcy
    val providerTitle: String? = null,
    val normalizedTitle: String = "",
    val posterUrl: String? = null,
    val tmdbId: Long? = null,
    val addedAt: Long? = null,
    // METADATA CACHE (TMDB)
    val year: Int? = null,
    val overview: String? = null,
    val rating: Double? = null,
    val backdropUrl: String? = null,
    val metadataUpdatedAt: Long? = null,
    val updatedAt: Long = System.currentTimeMillis()
)
