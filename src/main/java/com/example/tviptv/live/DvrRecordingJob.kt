/*
 * Runs one recording and then settles its file and stored status. run picks a live capture bounded
 * by the planned end time, a catch-up capture of a past time window, or an open-ended capture from
 * candidate URLs. Each way out of run, whether normal, timed out, failed or cancelled, goes
 * through finish. finish keeps or deletes the partial file, writes the outcome to DvrStore and
 * unregisters the job, stopping the service once no jobs remain.
 */
package com.example.tviptv.live

import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeout

internal class DvrRecordingJob(
    private val plannedEndAt: Long,
    private val catchupStartMs: Long,
    private val catchupEndMs: Long,
    private val service: DvrRecordingService,
    private val recordingId: String,
    private val streamId: Long,
    private val partial: File,
    private val suppliedCandidates: List<String>,
    private val output: File,
    private val url: String,
    private val providerScope: String,
) {
    suspend fun run() {
        try {
            when {
                plannedEndAt > 0L -> {
                    // An end time already past still gives a 1 ms timeout, so the capture stops
                    // almost at once.
                    val remainingMs = (plannedEndAt - System.currentTimeMillis()).coerceAtLeast(1L)
                    withTimeout(remainingMs) {
                        candidateCapture().run()
                    }
                }
                // Catch-up needs a set start and an end after it: a window of 1000..2000
                // qualifies, while 2000..1000 falls through to candidate capture.
                catchupStartMs > 0L && catchupEndMs > catchupStartMs -> {
                    service.captureCatchup(recordingId, streamId, catchupStartMs, catchupEndMs, partial)
                }
                else -> candidateCapture().run()
            }
        } catch (e: TimeoutCancellationException) {
            // Reaching the planned end time finishes the recording normally.
        } catch (e: CancellationException) {
            // TimeoutCancellationException is a CancellationException, so it is caught first; any
            // other cancellation finishes the record and is rethrown so it keeps propagating.
            finish(null)
            throw e
        } catch (e: Throwable) {
            // A failure seen after the job was cancelled is handled as a cancellation.
            try {
                // ensureActive throws when this coroutine's job is cancelled, and the record then
                // finishes without an error.
                currentCoroutineContext().ensureActive()
            } catch (cancelled: Throwable) {
                finish(null)
                throw cancelled
            }
            // A real failure is recorded and not rethrown.
            finish(e)
            return
        }
        finish(null)
    }

    private fun candidateCapture(): CandidateCapture =
        CandidateCapture(
            service = service,
            suppliedCandidates = suppliedCandidates,
            recordingId = recordingId,
            partial = partial,
            url = url,
            streamId = streamId,
            providerScope = providerScope,
        )

    private fun finish(failure: Throwable?) {
        val bytes = partial.length()
        // Captures not larger than this are treated as empty.
        val completed = bytes > 3760L
        // Only a large enough capture replaces an earlier output file.
        if (completed) {
            if (output.exists()) output.delete()
            partial.renameTo(output)
        } else {
            partial.delete()
        }
        // Falls back to partial whenever output does not exist, for example when renameTo did not
        // move the file.
        val finalFile = if (output.exists()) output else partial

        // remove reads and clears the forced failure in one step, so it affects only this finish.
        val forcedError = service.forcedFailures.remove(recordingId)
        // Any failure or forced error gives FAILED even when a large file was kept; otherwise the
        // size alone picks COMPLETED or CANCELLED.
        val status = when {
            failure != null -> DvrStatus.FAILED
            forcedError != null -> DvrStatus.FAILED
            completed -> DvrStatus.COMPLETED
            else -> DvrStatus.CANCELLED
        }
        // A forced error message takes priority over the exception message, and the stored text is
        // cut to 240 characters.
        val error = if (failure != null) forcedError ?: failure.message else forcedError
        val existing = DvrStore.get(service, recordingId)
        // With no stored record there is nothing to update, so both files are deleted.
        if (existing == null) {
            output.delete()
            partial.delete()
        } else {
            DvrStore.upsert(
                service,
                existing.copy(
                    filePath = if (completed && finalFile.exists()) finalFile.absolutePath else "",
                    finishedAt = System.currentTimeMillis(),
                    bytes = finalFile.length(),
                    status = status,
                    error = error?.take(240),
                ),
            )
        }
        service.jobs.remove(recordingId)
        DvrRecordingService.activeIds.remove(recordingId)
        // Only when the last job has unregistered does the service release its wake lock, leave
        // the foreground and stop.
        if (service.jobs.isEmpty()) {
            service.releaseRecordingWakeLock()
            service.stopForegroundCompat()
            service.stopSelf()
        }
    }
}
