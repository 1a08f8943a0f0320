/*
 * When built without listings, the response holds an empty list rather than null, though the
 * property still admits null.
 */
package com.example.tviptv.xtream

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ShortEpgResponse(
    @Json(name = "epg_listings")
    val listings: List<EpgListing>? = emptyList()
)
