/*
 * Describes one series episode. It maps the JSON key "id" to streamId, and the container extension
 * defaults to null.
 */
package com.example.tviptv.xtream

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EpisodeItem(
    val title: String?,
    val season: Int?,
    @Json(name = "episode_num") val episodeNum: Int?,
    @Json(name = "id") val streamId: Long?,
    @Json(name = "container_extension") val containerExtension: String? = null
)
