/*
 * Holds one stream entry mapped from snake_case JSON keys to camelCase fields; every field is
 * nullable, so any value may be null.
 */
package com.example.tviptv.xtream

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * name and streamId have no defaults and must always be passed; the other ten default to null.
 */
@JsonClass(generateAdapter = true)
data class StreamItem(
    val name: String?,
    @Json(name = "stream_id") val streamId: Long?,
    @Json(name = "epg_channel_id") val epgChannelId: String? = null,
    @Json(name = "category_id") val categoryId: String? = null,
    @Json(name = "stream_type") val streamType: String? = null,
    @Json(name = "container_extension") val containerExtension: String? = null,
    @Json(name = "stream_icon") val streamIcon: String? = null,
    @Json(name = "tmdb") val tmdb: String? = null,
    @Json(name = "trailer") val trailer: String? = null,
    @Json(name = "added") val added: String? = null,
    @Json(name = "rating") val rating: String? = null,
    @Json(name = "rating_5based") val rating5based: Double? = null,
)
