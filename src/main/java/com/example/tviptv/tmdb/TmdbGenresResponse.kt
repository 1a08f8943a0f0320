/*
 * Holds decoded genres; the list defaults to empty when absent.
 */
package com.example.tviptv.tmdb

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TmdbGenresResponse(
    @Json(name = "genres") val genres: List<TmdbGenre> = emptyList(),
)
