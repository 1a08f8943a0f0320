/*
 * Rail metadata record read from JSON; every property except key has a default.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true) data class CloudDiscoveryRailInfo(
    val key: String,
    val title: String? = null,
    val count: Int = 0,
    val updatedAt: Long = 0L,
)
