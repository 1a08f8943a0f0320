/*
 * Holds one title to resolve: only providerTitle is required, and the six other fields default to
 * null when omitted.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CloudMediaResolveBatchItem(
    val localId: String? = null,
    val providerStreamId: String? = null,
    val providerTitle: String,
    val type: String? = null,
    val year: Int? = null,
    val tmdbId: Long? = null,
    val imdbId: String? = null
)
