package com.example.tviptv.ui

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.media3.exoplayer.ExoPlayer
import com.example.tviptv.R
import com.example.tviptv.databinding.ActivityTvPlayerBinding
import com.example.tviptv.epg.EpgReminder
import com.example.tviptv.epg.EpgReminderScheduler
import com.example.tviptv.epg.EpgReminderStore
import com.example.tviptv.live.DvrRecordingService
import com.example.tviptv.live.DvrScheduler
import com.example.tviptv.live.ProviderCatchupResolver
import com.example.tviptv.localization.uiText
import com.example.tviptv.player.PlaybackSupport
import com.example.tviptv.xtream.EpgListing
import com.example.tviptv.xtream.EpgTimeFormatter
import java.util.UUID
import kotlinx.coroutines.launch

// This file shows part 8 of 10 of the TvPlayerActivity class. It covers the program
// selection dialog, catch-up playback with its recovery, and scheduling of DVR
// recordings and EPG reminders.
// Used here, declared in other parts:
//   private fun AlertDialog.Builder.showWithAppearance(): AlertDialog
//   fun startPlayback(url: String, mimeOverride: String)
//   fun play(url: String)
//   fun awaitRecordingPlayback(recordingId: String, originalUrl: String, channelToken: Long)
//   fun stopTimeshiftBuffer()
//   private fun isDvrChannelLocked(): Boolean
//   fun toast(msg: String)
//   class CatchupRequest
class TvPlayerActivity : ResponsiveTvActivity() {
    private lateinit var b: ActivityTvPlayerBinding
    private var player: ExoPlayer? = null
    private val digitZapHandler = Handler(Looper.getMainLooper())
    private var switchToken = 0L
    private var playCandidates: List<String> = emptyList()
    private var playCandidateIndex = 0
    private var maxPlaybackAttempts = 4
    private var liveIndex = 0
    private var currentOriginalUrl: String = ""
    private var catchupRequest: CatchupRequest? = null
    private var catchupRecoveryAttempts = 0
    private var dvrStartInProgress = false
    private var epgOffsetMinutes: Int = 0
    private var liveTitles: Array<String> = emptyArray()
    private var dvrEnabled: Boolean = true

    private fun recordCatchup(streamId: Long, title: String, startMs: Long, endMs: Long) {
        if (!dvrEnabled) {
            toast(uiText(R.string.dvr_disabled))
            return
        }
        // Only one recording at a time, including one that is still starting.
        if (DvrRecordingService.activeRecordingId() != null || dvrStartInProgress) {
            toast(uiText(R.string.dvr_single_recording_only))
            return
        }
        val recordingId = UUID.randomUUID().toString()
        // The URL and token are captured before playback stops, so the recording wait can return
        // to the same stream. The failure path resumes it too, but only when it is not blank.
        val playbackUrl = currentOriginalUrl
        val playbackToken = switchToken
        player?.stop()
        player?.clearMediaItems()
        runCatching {
            DvrRecordingService.startCatchup(this, recordingId, title, streamId, startMs, endMs)
        }.onSuccess {
            b.tvRecordingIndicator.visibility = View.VISIBLE
            toast(uiText(R.string.dvr_recording_started))
            awaitRecordingPlayback(recordingId, playbackUrl, playbackToken)
        }.onFailure {
            toast(it.message ?: uiText(R.string.dvr_status_failed))
            if (playbackUrl.isNotBlank()) play(playbackUrl)
        }
    }

    private fun recordCatchup(archive: CatchupRequest) {
        recordCatchup(
            archive.streamId,
            liveTitles.getOrNull(liveIndex).orEmpty() + " — " + uiText(R.string.catchup_playing),
            archive.startMs,
            archive.endMs,
        )
    }

    private fun scheduleDvrRecording(streamId: Long, title: String, startMs: Long, endMs: Long, exactClockTime: Boolean) {
        if (!dvrEnabled) {
            toast(uiText(R.string.dvr_disabled))
            return
        }
        runCatching {
            if (exactClockTime) DvrScheduler.scheduleExact(this, streamId, title, startMs, endMs)
            else DvrScheduler.schedule(this, streamId, title, startMs, endMs)
        }.onSuccess {
            // The schedule is already set at this point. The permission result only picks the
            // toast text.
            val exactAlarmsReady = EpgReminderScheduler.ensureUserPermissions(this)
            toast(uiText(
                if (exactAlarmsReady) R.string.dvr_recording_scheduled
                else R.string.dvr_recording_scheduled_permissions
            ))
        }.onFailure { error ->
            toast(error.message ?: uiText(R.string.dvr_status_failed))
        }
    }

    private fun handleProgramSelection(streamId: Long, channelTitle: String, item: EpgListing) {
        val start = EpgTimeFormatter.startMs(item, epgOffsetMinutes)
        val end = EpgTimeFormatter.endMs(item, epgOffsetMinutes)
        // Missing times, or a zero-length or inverted listing, are rejected before any choice is
        // offered.
        if (start == null || end == null || end <= start) {
            toast(uiText(R.string.catchup_requires_archive))
            return
        }
        val now = System.currentTimeMillis()
        val programTitle = item.title?.trim().orEmpty().ifBlank { uiText(R.string.runtime_program) }
        val choices = mutableListOf<Pair<String, () -> Unit>>()

        when {
            // Three cases follow: the program has ended, it is airing now, or it has not started
            // yet.
            end <= now -> {
                choices += uiText(R.string.catchup_watch) to { playCatchup(streamId, start, end) }
                if (dvrEnabled) {
                    val recordTitle = uiText(R.string.record_program)
                    choices += recordTitle to { recordCatchup(streamId, "$channelTitle — $programTitle", start, end) }
                }
            }
            start <= now -> {
                choices += uiText(R.string.catchup_watch) to { playCatchup(streamId, start, end) }
                if (dvrEnabled) {
                    choices += uiText(R.string.dvr_schedule_current_epg) to {
                        // The program is already running, so the recording starts now rather than
                        // at the listed start.
                        scheduleDvrRecording(streamId, "$channelTitle — $programTitle", now, end, false)
                    }
                }
            }
            else -> {
                if (dvrEnabled) {
                    choices += uiText(R.string.dvr_schedule_from_epg) to {
                        scheduleDvrRecording(streamId, "$channelTitle — $programTitle", start, end, false)
                    }
                }
                choices += uiText(R.string.runtime_set_reminder) to { scheduleReminder(streamId, channelTitle, programTitle, start) }
            }
        }

        // getOrNull ignores an index that has no matching action.
        AlertDialog.Builder(this).setTitle(programTitle).setItems(choices.map { it.first }.toTypedArray()) { _, index ->
            choices.getOrNull(index)?.second?.invoke()
        }.showWithAppearance()
    }

    private fun playCatchup(streamId: Long, startMs: Long, endMs: Long, recovering: Boolean = false) {
        if (!recovering && isDvrChannelLocked()) {
            toast(uiText(R.string.dvr_channel_locked))
            return
        }
        // Only a fresh request resets the retry counter and replaces catchupRequest. Recovery
        // calls keep both, so the resolver sees the current attempt number and the guard in
        // scheduleCatchupRecovery still matches.
        if (!recovering) {
            catchupRecoveryAttempts = 0
            catchupRequest = CatchupRequest(streamId, startMs, endMs)
        }
        toast(uiText(R.string.catchup_loading))
        lifecycleScope.launch {
            val candidates = runCatching {
                // The attempt count is passed along so the resolver can vary its candidates on
                // each retry.
                ProviderCatchupResolver.playbackCandidates(
                    this@TvPlayerActivity,
                    streamId,
                    startMs,
                    endMs,
                    catchupRecoveryAttempts,
                )
            }.onFailure { throwable ->
                Log.w("TvIptvPlayer", "Provider catch-up unavailable", throwable)
            }.getOrDefault(emptyList())
            val url = candidates.firstOrNull()
            if (url.isNullOrBlank()) {
                // Clearing the request also stops any pending recovery, because its catchupRequest
                // == request check now fails.
                catchupRequest = null
                toast(uiText(R.string.catchup_unavailable))
                return@launch
            }
            stopTimeshiftBuffer()
            currentOriginalUrl = url
            // Duplicates are dropped. The first candidate is always url, so index 0 matches what
            // starts playing.
            playCandidates = candidates.distinct()
            playCandidateIndex = 0
            // This only raises the limit, never lowers it, so every distinct candidate can be
            // tried at least once.
            maxPlaybackAttempts = maxOf(maxPlaybackAttempts, playCandidates.size)
            startPlayback(url, PlaybackSupport.guessMimeType(url, PlaybackSupport.Kind.UNKNOWN))
            b.tvTimeshiftStatus.text = uiText(R.string.catchup_playing)
            b.tvTimeshiftStatus.visibility = View.VISIBLE
        }
    }

    private fun scheduleCatchupRecovery(request: CatchupRequest): Boolean {
        val attempt = catchupRecoveryAttempts
        // At most three recovery retries per catch-up request. After that the caller gets false
        // and must handle the failure itself.
        if (attempt >= 3) return false
        catchupRecoveryAttempts = attempt + 1
        val token = switchToken
        digitZapHandler.postDelayed({
            // A delayed retry runs only if the activity is still alive, no channel switch has
            // changed switchToken, and the same catch-up request is still current. Otherwise a
            // newer selection or a cleared request cancels it.
            if (!isFinishing && !isDestroyed && token == switchToken && catchupRequest == request) {
                playCatchup(request.streamId, request.startMs, request.endMs, recovering = true)
            }
        }, (catchupRecoveryAttempts * 500L))
        return true
    }

    private fun scheduleReminder(streamId: Long, channelTitle: String, programTitle: String, startMs: Long) {
        // Each call creates a new random id, so selecting the same program again produces a
        // separate reminder entry.
        val id = UUID.randomUUID().toString()
        val reminder = EpgReminder(
            id,
            streamId,
            channelTitle,
            programTitle,
            startMs,
        )
        lifecycleScope.launch {
            EpgReminderStore.upsert(this@TvPlayerActivity, reminder)
            EpgReminderScheduler.schedule(this@TvPlayerActivity, reminder)
            val allowed = EpgReminderScheduler.ensureUserPermissions(this@TvPlayerActivity)
            toast(uiText(if (allowed) R.string.runtime_reminder_saved else R.string.runtime_reminder_saved_allow_notifications))
        }
    }

    companion object

}
