/*
 * Holds the type and optional year for one subtitle search attempt.
 */
package com.example.tviptv.subtitles

data class SubtitleSearchAttempt(
    val type: String,
    val year: Int?
)
