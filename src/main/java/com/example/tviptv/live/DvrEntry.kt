/*
 * Immutable record of one DVR recording: its stream, output file, timing, size, status and
 * optional error message.
 */
package com.example.tviptv.live

data class DvrEntry(
    val id: String,
    val streamId: Long,
    val title: String,
    val providerScope: String,
    val filePath: String,
    val startedAt: Long,
    val plannedEndAt: Long,
    val finishedAt: Long,
    val bytes: Long,
    val status: DvrStatus,
    val error: String? = null
)
