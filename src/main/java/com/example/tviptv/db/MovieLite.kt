package com.example.tviptv.db

/** Proyección ligera de una película. */
data class MovieLite(
    val streamId: Long,
    val name: String,
    val posterUrl: String?,
    val year: Int? = null,
    val overview: String? = null,
    val rating: Double? = null,
    val tmdbId: Long? = null,
    val containerExt: String? = null,
    val providerTitle: String? = null,
    val normalizedTitle: String = ""
)
