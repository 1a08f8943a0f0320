/*
 * Appends downloaded segment bytes to a recording's output, checking cancellation and storage
 * space before each write.
 */
package com.example.tviptv.live

import java.io.BufferedOutputStream
import java.io.File
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal class SegmentWriter(
    private val service: DvrRecordingService,
    private val output: File,
    private val sink: BufferedOutputStream,
) {
    suspend fun write(ref: HlsSegmentRef, bytes: ByteArray) {
        currentCoroutineContext().ensureActive()
        service.ensureRecordingSpace(output)
        sink.write(bytes)
        // Flushing after every segment keeps the file's length current.
        sink.flush()
    }
}
