/*
 * One subtitle search result; only title and language are required, and the rest default to zero,
 * null or false.
 */
package com.example.tviptv.subtitles

data class SubtitleCandidate(
    val title: String,
    val language: String,
    val fileId: Long = 0,
    val release: String? = null,
    val fps: Float? = null,
    val cloudId: String? = null,
    val downloadUrl: String? = null,
    val format: String? = null,
    val source: String? = null,
    val cached: Boolean = false
)
