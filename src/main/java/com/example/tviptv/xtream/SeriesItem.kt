/*
 * Holds one series entry and maps the JSON keys series_id, category_id and cover onto properties;
 * the last two default to null.
 */
package com.example.tviptv.xtream

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SeriesItem(
    val name: String?,
    @Json(name = "series_id") val seriesId: Long?,
    @Json(name = "category_id") val categoryId: String? = null,
    @Json(name = "cover") val cover: String? = null
)
