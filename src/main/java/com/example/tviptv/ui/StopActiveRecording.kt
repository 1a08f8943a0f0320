/*
 * Waits for a DVR recording to become inactive, then hides the recording indicators. For a
 * foreground recording it also stops timeshift and switches back to the expected channel.
 */
package com.example.tviptv.ui

import androidx.core.view.isVisible
import com.example.tviptv.R
import com.example.tviptv.live.DvrRecordingService
import com.example.tviptv.localization.uiText
import kotlinx.coroutines.delay

internal suspend fun TvPlayerActivity.stopActiveRecording(
    recordingId: String,
    foregroundRecording: Boolean,
    expectedIndex: Int,
) {
    var attempts = 0
    // Polls every 100 ms for at most 100 attempts, so it gives up after about ten seconds.
    while (attempts < 100 && DvrRecordingService.isActive(recordingId)) {
        delay(100)
        attempts++
    }
    if (DvrRecordingService.isActive(recordingId)) {
        toast(uiText(this, R.string.dvr_status_failed))
        return
    }
    b.tvRecordingIndicator.isVisible = false
    b.tvTimeshiftStatus.isVisible = false
    toast(uiText(this, R.string.dvr_recording_stopped))

    // Only a foreground recording returns to the recorded channel.
    if (foregroundRecording) stopTimeshiftBuffer()
    // Skips the switch if the activity is closing or expectedIndex no longer fits liveIds.
    if (foregroundRecording && !isFinishing && !isDestroyed && expectedIndex in liveIds.indices) {
        switchTo(expectedIndex, true)
    }
}
