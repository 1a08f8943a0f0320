/*
 * Batch of items plus options; omitted options become defaultType "movie", both flags false and
 * maxItems 40.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CloudMediaResolveBatchRequest(
    val items: List<CloudMediaResolveBatchItem>,
    val defaultType: String = "movie",
    val forceRefresh: Boolean = false,
    val cacheOnly: Boolean = false,
    val maxItems: Int = 40
)
