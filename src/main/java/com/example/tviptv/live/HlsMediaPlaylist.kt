/*
 * Immutable snapshot of a parsed HLS media playlist and its ordered segment references.
 */
package com.example.tviptv.live

internal data class HlsMediaPlaylist(
    val sourceUrl: String,
    val mediaSequence: Long,
    val targetDurationSeconds: Double,
    val segments: List<HlsSegmentRef>,
    val endList: Boolean,
    val encrypted: Boolean,
    val fragmentedMp4: Boolean
)
