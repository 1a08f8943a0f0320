/*
 * Holds one discovery rail read from JSON; only key has no default.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CloudDiscoveryRailBundle(
    val key: String,
    val title: String? = null,
    val count: Int = 0,
    val items: List<CloudRailItem> = emptyList()
)
