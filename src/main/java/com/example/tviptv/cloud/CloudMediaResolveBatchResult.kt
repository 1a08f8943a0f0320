package com.example.tviptv.cloud

import com.squareup.moshi.JsonClass

/**
 * One entry of a batch resolve response. Every property has a default, so an item the server
 * left sparse still decodes; a missing ok reads as false and missing genres as an empty list.
 */
@JsonClass(generateAdapter = true)
data class CloudMediaResolveBatchResult(
    val localId: String? = null,
    val providerStreamId: String? = null,
    val providerTitle: String? = null,
    val ok: Boolean = false,
    val title: String? = null,
    val tmdbTitle: String? = null,
    val tmdbId: Long? = null,
    val imdbId: String? = null,
    val type: String? = null,
    val year: Int? = null,
    val rating: Double? = null,
    val overview: String? = null,
    val overviewLanguage: String? = null,
    val metadataLanguage: String? = null,
    val poster: String? = null,
    val backdrop: String? = null,
    val genres: List<String> = emptyList(),
    val cached: Boolean? = null,
    val pending: Boolean? = null,
    val source: String? = null,
    val error: String? = null,
    val message: String? = null
)
