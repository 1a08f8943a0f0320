/*
 * Holds one programme guide entry, with text fields and two timestamps that are all nullable and
 * default to null, so a JSON object missing any key still reads.
 */
package com.example.tviptv.xtream

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EpgListing(
    @Json(name = "title") val title: String? = null,
    @Json(name = "description") val description: String? = null,
    @Json(name = "start") val start: String? = null,
    @Json(name = "end") val end: String? = null,
    @Json(name = "stop") val stop: String? = null,
    @FlexibleLong
    @Json(name = "start_timestamp") val startTimestamp: Long? = null,
    @FlexibleLong
    @Json(name = "stop_timestamp") val stopTimestamp: Long? = null
)
