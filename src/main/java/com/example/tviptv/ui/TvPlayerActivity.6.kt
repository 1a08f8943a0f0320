package com.example.tviptv.ui

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import com.example.tviptv.R
import com.example.tviptv.databinding.ActivityTvPlayerBinding
import com.example.tviptv.live.DvrRecordingService
import com.example.tviptv.live.DvrStore
import com.example.tviptv.localization.uiText
import com.example.tviptv.player.LiveStreamCandidates
import com.example.tviptv.player.PlaybackSupport
import com.example.tviptv.security.SensitiveDataRedactor
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.Locale

class TvPlayerActivity : ResponsiveTvActivity() {

    private lateinit var b: ActivityTvPlayerBinding
    private var externalLiveBufferUrl: String? = null
    private var timeshiftActive = false
    private var recordingPlaybackId: String? = null
    private var liveIndex = 0
    private var dvrEnabled = true
    private var playCandidates: List<String> = emptyList()
    private var playCandidateIndex = 0
    private var currentOriginalUrl = ""
    private var playbackRecoveryAttempts = 0
    private var player: ExoPlayer? = null
    private var playToken = 0L
    private var switchToken = 0L
    private var pendingTimeshiftAction: TimeshiftAction? = null
    private var dvrCountdownJob: Job? = null
    private var dvrCountdownStreamId: Long? = null
    private var dvrStartInProgress = false
    private var liveIds: LongArray = LongArray(0)
    private var liveTitles: Array<String> = emptyArray()
    private val digitZapHandler = Handler(Looper.getMainLooper())

    private fun ensureLiveAudioTrackEnabled(exo: ExoPlayer, fallbackOffset: Int = 0) {
        val tracks = exo.currentTracks
        val audioGroups = tracks.groups.mapIndexedNotNull { index, group ->
            if (group.type == C.TRACK_TYPE_AUDIO) index to group else null
        }
        if (audioGroups.isEmpty()) return

        val selectedAudio = audioGroups.firstOrNull { (_, group) ->
            (0 until group.length).any { trackIndex -> group.isTrackSelected(trackIndex) }
        }
        // An audio track is already selected and a format is being played, so only the volume
        // needs restoring and the selection is left alone.
        if (selectedAudio != null && exo.audioFormat != null) {
            exo.volume = 1f
            return
        }

        // Only supported audio tracks are candidates. The sort is stable, so among tracks with the
        // same default flag the stream's group and track order is kept.
        val preferred = audioGroups.flatMap { (groupIndex, group) ->
            (0 until group.length).mapNotNull { trackIndex ->
                if (group.isTrackSupported(trackIndex)) {
                    groupIndex to trackIndex
                } else {
                    null
                }
            }
        }.sortedByDescending { (groupIndex, trackIndex) ->
            val format = tracks.groups[groupIndex].getTrackFormat(trackIndex)
            // Tracks flagged as default by the stream come first
            if (format.selectionFlags and C.SELECTION_FLAG_DEFAULT != 0) 1 else 0
        }

        if (preferred.isEmpty()) return
        // A negative offset counts as 0, and the modulo wraps larger offsets around the list. For
        // example, offset 5 with 3 candidate tracks picks index 2.
        val safeIndex = fallbackOffset.coerceAtLeast(0) % preferred.size
        val (groupIndex, trackIndex) = preferred[safeIndex]
        val group = tracks.groups[groupIndex]
        // Clearing existing audio overrides before adding one leaves exactly one audio override.
        // Audio is also re-enabled in case it was disabled as a track type.
        exo.trackSelectionParameters = exo.trackSelectionParameters
            .buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
            .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
            .addOverride(TrackSelectionOverride(group.mediaTrackGroup, listOf(trackIndex)))
            .build()
        exo.volume = 1f
    }

    /**
     * Lowercases the code and drops any region suffix, then maps some three-letter codes to two
     * letters. For example, "ENG-US" becomes "en" and "pt_BR" becomes "pt". Null gives an empty
     * string.
     */
    private fun normalizeLanguage(language: String?): String {
        val raw = language?.trim()
            ?.lowercase(Locale.ROOT)
            ?.substringBefore('-')
            ?.substringBefore('_')
            .orEmpty()

        return when (raw) {
            "eng" -> "en"
            "srp" -> "sr"
            "hrv", "cro" -> "hr"
            "bos" -> "bs"
            "deu", "ger" -> "de"
            "fra", "fre" -> "fr"
            "spa" -> "es"
            "ita" -> "it"
            else -> raw
        }
    }

    fun play(url: String) {
        Log.d("TvIptvPlayer", "play live url=${SensitiveDataRedactor.redact(url)}")
        currentOriginalUrl = url
        // Each call gets a new token, so playback started for an older URL can tell it has been
        // superseded.
        val token = ++playToken
        val fallbacks = LiveStreamCandidates.candidates(url).drop(1)
        // Try the original URL first, then its other scheme, then the fallbacks
        val candidates = linkedSetOf<String>().apply {
            // The linked set keeps insertion order and drops duplicates. The original URL is
            // always first, and scheme swaps of fallbacks come after every fallback.
            add(url)
            swapScheme(url)?.let { add(it) }
            fallbacks.forEach { add(it) }
            fallbacks.forEach { candidate -> swapScheme(candidate)?.let { add(it) } }
        }
        playCandidates = candidates.toList()
        playCandidateIndex = 0
        val firstUrl = playCandidates.firstOrNull() ?: url
        val firstMime = PlaybackSupport.guessMimeType(firstUrl, PlaybackSupport.Kind.UNKNOWN)
        lifecycleScope.launch {
            startCandidatePlayback(token, firstUrl, firstMime)
        }
    }

    private fun swapScheme(url: String): String? {
        return when {
            url.startsWith("http://", ignoreCase = true) ->
                "https://" + url.substringAfter("http://")
            url.startsWith("https://", ignoreCase = true) ->
                "http://" + url.substringAfter("https://")
            else -> null
        }
    }

    fun attachExternalLiveBuffer(recordingId: String?, localUrl: String, originalUrl: String) {
        // Earlier timeshift state is cleared before the new buffer's state is set.
        stopTimeshiftBuffer()
        currentOriginalUrl = originalUrl
        recordingPlaybackId = recordingId
        externalLiveBufferUrl = localUrl
        timeshiftActive = true
        playCandidates = listOf(localUrl)
        playCandidateIndex = 0
        // The local buffer URL is always played as HLS.
        startPlayback(localUrl, "application/x-mpegURL")
        b.tvTimeshiftStatus.text = uiText(R.string.timeshift_live)
        b.tvTimeshiftStatus.visibility = View.VISIBLE
        digitZapHandler.postDelayed({ b.tvTimeshiftStatus.visibility = View.GONE }, 1500)
    }

    fun awaitRecordingPlayback(
        recordingId: String,
        originalUrl: String,
        channelToken: Long
    ) {
        b.tvTimeshiftStatus.text = uiText(R.string.dvr_preparing)
        b.tvTimeshiftStatus.visibility = View.VISIBLE
        lifecycleScope.launch {
            awaitRecordingStream(
                recordingId = recordingId,
                originalUrl = originalUrl,
                expectedToken = channelToken
            )
        }
    }

    private fun scheduleLiveRecovery(channelToken: Long, delayMs: Long = 900L): Boolean {
        // Only two recovery attempts are allowed while the counter stays below 2, and only for the
        // current channel switch.
        if (channelToken != switchToken || playbackRecoveryAttempts >= 2) return false
        playbackRecoveryAttempts += 1
        val expectedIndex = liveIndex
        // The delay grows with each attempt: 900 ms for the first and 1800 ms for the second with
        // the default.
        digitZapHandler.postDelayed({
            // The channel may have changed or the activity closed during the delay, so everything
            // is re-checked before switching.
            if (isFinishing || isDestroyed || channelToken != switchToken || liveIndex != expectedIndex) return@postDelayed
            switchTo(expectedIndex, recovering = true)
        }, delayMs * playbackRecoveryAttempts)
        return true
    }

    fun stopTimeshiftBuffer() {
        timeshiftActive = false
        pendingTimeshiftAction = null
        externalLiveBufferUrl = null
        recordingPlaybackId = null
        b.tvTimeshiftStatus.visibility = View.GONE
    }

    private fun timeshift(action: TimeshiftAction) {
        val recordingId = recordingPlaybackId
        // Timeshift controls work only on an attached external buffer whose recording is still
        // running.
        if (!timeshiftActive || externalLiveBufferUrl == null || recordingId == null || !DvrRecordingService.isActive(recordingId)) {
            toast(uiText(R.string.timeshift_requires_recording))
            return
        }
        val p = player ?: return
        applyTimeshiftAction(p, action)
    }

    private fun applyPendingTimeshiftAction(exo: ExoPlayer) {
        val action = pendingTimeshiftAction ?: return
        // The pending action is cleared before it is applied, so it runs only once.
        pendingTimeshiftAction = null
        applyTimeshiftAction(exo, action)
    }

    private fun applyTimeshiftAction(exo: ExoPlayer, action: TimeshiftAction) {
        when (action) {
            TimeshiftAction.PAUSE_RESUME -> if (exo.isPlaying) exo.pause() else exo.play()
            // Rewinds 30 s, but never before the start. At 12 s the position goes to 0.
            TimeshiftAction.REWIND -> exo.seekTo((exo.currentPosition - 30_000).coerceAtLeast(0))
            TimeshiftAction.FORWARD -> {
                // With an unknown or non-positive duration, forward skipping is not clamped.
                val duration = exo.duration.takeIf { it > 0 && it != C.TIME_UNSET }
                exo.seekTo((exo.currentPosition + 30_000).let { target -> duration?.let { target.coerceAtMost(it) } ?: target })
            }
        }
        // The duration is shown in whole seconds. For example, 754_000 ms becomes 754 s, shown as
        // 12 and 34. An unknown duration shows 0 and 0.
        val duration = exo.duration.takeIf { it > 0 && it != C.TIME_UNSET }?.div(1000)?.toInt() ?: 0
        b.tvTimeshiftStatus.text = uiText(
            if (exo.isPlaying) R.string.timeshift_status_playing else R.string.timeshift_status_paused,
            duration / 60,
            duration % 60
        )
        b.tvTimeshiftStatus.visibility = View.VISIBLE
    }

    private enum class TimeshiftAction { PAUSE_RESUME, REWIND, FORWARD }

    companion object

    fun goLive() {
        if (!timeshiftActive) return
        player?.seekToDefaultPosition()
        player?.play()
        b.tvTimeshiftStatus.text = uiText(R.string.timeshift_live)
        digitZapHandler.postDelayed({ b.tvTimeshiftStatus.visibility = View.GONE }, 1500)
    }

    fun toggleRecording() {
        val streamId = liveIds.getOrNull(liveIndex) ?: return
        // Pressing again during the start countdown cancels it instead of starting or stopping a
        // recording.
        if (dvrStartInProgress) {
            dvrCountdownJob?.cancel()
            dvrCountdownJob = null
            dvrStartInProgress = false
            dvrCountdownStreamId = null
            b.tvDvrCountdown.visibility = View.GONE
            toast(uiText(R.string.dvr_status_cancelled))
            return
        }
        // Any active recording is stopped, even one on another channel, and no new one starts on
        // this press.
        DvrRecordingService.activeRecordingId()?.let { activeId ->
            stopActiveRecording(activeId)
            return
        }
        if (!dvrEnabled) {
            toast(uiText(R.string.dvr_disabled))
            return
        }
        val channelName = liveTitles.getOrNull(liveIndex) ?: uiText(R.string.runtime_channel)
        // The countdown gets the current switch token so it can notice a channel change.
        val expectedToken = switchToken
        dvrStartInProgress = true
        dvrCountdownStreamId = streamId
        dvrCountdownJob = lifecycleScope.launch {
            toggleRecordingCountdown(
                streamId = streamId,
                channelName = channelName,
                expectedToken = expectedToken
            )
        }
    }

    private fun stopActiveRecording(recordingId: String) {
        val expectedIndex = liveIndex
        // A recording with no stored entry counts as not a foreground live recording.
        val wasReplayAfterStart = DvrStore.get(this, recordingId)?.let { entry ->
            isForegroundLiveRecording(entry)
        } ?: false
        b.tvTimeshiftStatus.text = uiText(R.string.dvr_stopping)
        b.tvTimeshiftStatus.visibility = View.VISIBLE
        // If stopping throws, the status is hidden and the finish step never runs.
        runCatching { DvrRecordingService.stop(this, recordingId) }
            .onFailure { error ->
                b.tvTimeshiftStatus.visibility = View.GONE
                toast(error.message ?: uiText(R.string.dvr_status_failed))
                return
            }
        lifecycleScope.launch {
            stopRecordingFinish(
                recordingId = recordingId,
                wasReplayAfterStart = wasReplayAfterStart,
                expectedIndex = expectedIndex
            )
        }
    }

    private fun updateRecordingIndicator() {
        val entry = DvrRecordingService.activeRecordingId()?.let { id -> DvrStore.get(this, id) }
        b.tvRecordingIndicator.visibility = if (entry != null) View.VISIBLE else View.GONE
        if (entry != null) {
            b.tvRecordingIndicator.text = uiText(R.string.dvr_recording_indicator, entry.title)
        }
    }

}
