package com.example.tviptv.cloud

import com.squareup.moshi.JsonClass

/**
 * Both lists default to empty, so an empty JSON object parses.
 */
@JsonClass(generateAdapter = true) data class CloudDiscoveryRailsInfo(
    val movie: List<CloudDiscoveryRailInfo> = emptyList(),
    val series: List<CloudDiscoveryRailInfo> = emptyList(),
)
