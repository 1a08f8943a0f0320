/*
 * Immutable reference to one HLS segment: its sequence number, URL and duration.
 */
package com.example.tviptv.live

internal data class HlsSegmentRef(
    val sequence: Long,
    val url: String,
    val durationSeconds: Double,
    val inheritedQueryUrl: String? = null
)
