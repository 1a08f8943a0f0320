/*
 * Builds the list of stream URLs for one recording and has the service capture from the first one
 * that works.
 */
package com.example.tviptv.live

import java.io.File

internal class CandidateCapture(
    private val service: DvrRecordingService,
    private val suppliedCandidates: List<String>,
    private val recordingId: String,
    private val partial: File,
    private val url: String,
    private val streamId: Long,
    private val providerScope: String,
) {
    suspend fun run() {
        // Supplied candidates win, then a non-blank url, then URLs the service resolves for the
        // stream.
        val candidates = suppliedCandidates.ifEmpty {
            if (url.isNotBlank()) {
                listOf(url)
            } else {
                service.resolveScheduledUrls(streamId, providerScope)
            }
        }
        service.captureFirstWorking(recordingId, candidates, partial)
    }
}
