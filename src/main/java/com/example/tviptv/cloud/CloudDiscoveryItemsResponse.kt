/*
 * Holds one page of cloud discovery results, with paging counters and optional error text. Every
 * property has a default, so a JSON object missing any key still produces an instance.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CloudDiscoveryItemsResponse(
    val ok: Boolean = false,
    val cachedOnly: Boolean = true,
    val mediaType: String? = null,
    val version: String? = null,
    val updatedAt: Long = 0L,
    val total: Int = 0,
    val count: Int = 0,
    val rowCount: Int = 0,
    val limit: Int = 500,
    val offset: Int = 0,
    val nextOffset: Int = 0,
    val hasMore: Boolean = false,
    val items: List<CloudRailItem> = emptyList(),
    val error: String? = null,
    val message: String? = null,
)
