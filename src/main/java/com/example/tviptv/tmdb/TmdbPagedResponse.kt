/*
 * Holds one page of results with optional page numbers; results default to empty when absent.
 */
package com.example.tviptv.tmdb

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TmdbPagedResponse(
    @Json(name = "page") val page: Int? = null,
    @Json(name = "total_pages") val totalPages: Int? = null,
    @Json(name = "results") val results: List<TmdbResult> = emptyList(),
)
