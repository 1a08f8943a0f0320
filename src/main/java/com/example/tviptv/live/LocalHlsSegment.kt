/*
 * Pairs a segment sequence number with a local file and its duration.
 */
package com.example.tviptv.live

import java.io.File

data class LocalHlsSegment(
    val sequence: Long,
    val file: File,
    val durationSeconds: Double
)
