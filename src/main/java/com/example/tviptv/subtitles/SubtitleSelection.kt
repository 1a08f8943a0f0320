/*
 * Stores a chosen subtitle file with its language, source, last-use time and timing offset.
 */
package com.example.tviptv.subtitles

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SubtitleSelection(
    val localPath: String,
    val language: String,
    val source: String,
    val lastUsedMs: Long,
    val delayMs: Long = 0L,
)
