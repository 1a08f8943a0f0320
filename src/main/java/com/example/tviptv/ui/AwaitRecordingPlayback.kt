/*
 * Waits for a DVR recording to expose a local playback URL and attaches it as the live buffer,
 * otherwise falls back to the original stream. Polling runs up to 240 times at 100 ms, about 24
 * seconds, and each checkpoint compares channelToken with activity.switchToken so that a channel
 * switch abandons the work. A recording still active after polling is stopped, given up to 5
 * seconds to end, and its RECORDING store entry is marked FAILED.
 */
package com.example.tviptv.ui

import android.view.View
import com.example.tviptv.R
import com.example.tviptv.live.DvrRecordingService
import com.example.tviptv.live.DvrStatus
import com.example.tviptv.live.DvrStore
import com.example.tviptv.localization.uiText
import kotlinx.coroutines.delay

internal suspend fun awaitRecordingPlayback(
    activity: TvPlayerActivity,
    channelToken: Long,
    recordingId: String,
    originalUrl: String
) {
    var stalled = false
    for (attempt in 0 until 240) {
        if (channelToken != activity.switchToken) return
        DvrRecordingService.localPlaybackUrl(recordingId)?.let { localUrl ->
            activity.attachExternalLiveBuffer(recordingId, localUrl, originalUrl)
            return
        }
        // A service that ended without a URL skips the stall handling, and any FAILED status it
        // stored is reported below.
        if (!DvrRecordingService.isActive(recordingId)) break
        delay(100L)
    }
    if (channelToken != activity.switchToken) return
    if (DvrRecordingService.isActive(recordingId)) {
        stalled = true
        runCatching { DvrRecordingService.stop(activity, recordingId) }
        // Bound the wait for the stopped service to finish.
        var waits = 0
        while (waits < 50 && DvrRecordingService.isActive(recordingId)) {
            delay(100L)
            waits++
        }
        DvrStore.get(activity, recordingId)?.let { stalledEntry ->
            if (stalledEntry.status == DvrStatus.RECORDING) {
                DvrStore.upsert(
                    activity,
                    stalledEntry.copy(
                        status = DvrStatus.FAILED,
                        finishedAt = System.currentTimeMillis(),
                        error = uiText(activity, R.string.dvr_stream_not_ready)
                    )
                )
            }
        }
    }
    if (channelToken != activity.switchToken) return
    activity.b.tvRecordingIndicator.visibility = View.GONE
    if (stalled) {
        activity.toast(uiText(activity, R.string.dvr_stream_not_ready))
    } else {
        // Not stalled: show the error a failed recording stored, or a generic failure text when it
        // stored none.
        DvrStore.get(activity, recordingId)?.takeIf { it.status == DvrStatus.FAILED }?.let { failedEntry ->
            activity.toast(failedEntry.error ?: uiText(activity, R.string.dvr_status_failed))
        }
    }
    activity.stopTimeshiftBuffer()
    activity.play(originalUrl)
}
