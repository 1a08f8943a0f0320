/*
 * Pairs a watch count with a last-watched timestamp in milliseconds.
 */
package com.example.tviptv.library

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class UsageEntry(
    val count: Int,
    val lastWatchedMs: Long,
)
