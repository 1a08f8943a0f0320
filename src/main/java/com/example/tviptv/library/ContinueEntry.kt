/*
 * Saved playback position and duration for one content key string; updatedAt defaults to the
 * creation time.
 */
package com.example.tviptv.library

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ContinueEntry(
    val key: String,
    val positionMs: Long,
    val durationMs: Long,
    val updatedAt: Long = System.currentTimeMillis()
)
