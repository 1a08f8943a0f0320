/*
 * Holds one rail fetch result as read from JSON; every property has a default, so missing keys
 * yield ok = false, count 0 and no items.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CloudRailResponse(
    val ok: Boolean = false,
    val mediaType: String? = null,
    val type: String? = null,
    val railKey: String? = null,
    val availableOnly: Boolean? = null,
    val count: Int = 0,
    val items: List<CloudRailItem> = emptyList(),
    val error: String? = null,
    val message: String? = null
)
