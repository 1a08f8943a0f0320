package com.example.tviptv.ui

import android.net.Uri
import android.util.Log
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.databinding.ActivityTvPlayerBinding
import com.example.tviptv.live.DvrRecordingService
import com.example.tviptv.localization.uiText
import com.example.tviptv.net.NetworkModule
import com.example.tviptv.player.PlaybackSupport
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

// This file shows part 5 of the TvPlayerActivity class. It covers switching the live channel,
// starting playback of a stream, and choosing and recovering the audio track of the live player.
// Used here, declared in other parts:
//   private fun ensureLiveAudioTrackEnabled(exo: ExoPlayer, fallbackOffset: Int = 0)
//   private fun normalizeLanguage(language: String?): String
//   fun play(url: String)
//   fun attachExternalLiveBuffer(recordingId: String, localUrl: String, originalUrl: String)
//   fun awaitRecordingPlayback(recordingId: String, originalUrl: String, channelToken: Long)
//   fun stopTimeshiftBuffer()
//   private fun updateRecordingIndicator()
//   private fun isForegroundLiveRecording(entry: DvrEntry): Boolean
//   private fun canSwitchTo(index: Int): Boolean
//   private fun activeRecordingForStream(streamId: Long): DvrEntry?
//   fun showPlaybackError(message: String)
//   private fun refreshEpg(streamId: Long, channelName: String)
//   fun showZapOverlay(first: String, second: String, third: String, fourth: Boolean = false)
//   fun toast(msg: String)
//   class CatchupRequest
class TvPlayerActivity : ResponsiveTvActivity() {
    internal lateinit var b: ActivityTvPlayerBinding
    internal var player: ExoPlayer? = null
    private var okHttpDataSourceFactory: OkHttpDataSource.Factory? = null

    private val adapter = TvChannelMiniAdapter { index -> switchTo(index, recovering = false) }

    internal var liveIds: LongArray = LongArray(0)
    private var liveTitles: Array<String> = emptyArray()
    internal lateinit var activeProgramStatus: String
    private var audioSelectionAppliedToUrl: String? = null
    private var audioRecoveryAttempt = 0
    private var preferredAudioLanguages: List<String> = listOf("hr", "en", "bs", "sr", "de")
    private var playbackRecoveryAttempts = 0
    private var catchupRecoveryAttempts = 0
    private var catchupRequest: CatchupRequest? = null

    internal var liveIndex = 0
    internal var switchToken = 0L
    private var autoAudioLanguage = true

    /**
     * Switches the live channel and starts resolving its stream in the background. recovering =
     * true keeps playbackRecoveryAttempts, so a retry loop keeps counting instead of restarting at
     * zero.
     */
    internal fun switchTo(index: Int, recovering: Boolean) {
        // Required before coerceIn: for an empty array lastIndex is -1, and coerceIn(0, -1)
        // throws.
        if (liveIds.isEmpty()) return
        val safeIndex = index.coerceIn(0, liveIds.lastIndex)
        if (!canSwitchTo(safeIndex)) {
            toast(uiText(R.string.dvr_channel_locked))
            return
        }
        if (!recovering) playbackRecoveryAttempts = 0
        catchupRequest = null
        catchupRecoveryAttempts = 0
        stopTimeshiftBuffer()
        player?.stop()
        liveIndex = safeIndex
        // Every switch gets a new token. The coroutine below compares against it, so a slow result
        // from an earlier switch cannot start playback or show errors over a newer channel.
        switchToken += 1
        val token = switchToken
        adapter.selectedIndex = safeIndex
        b.rvChannels.scrollToPosition(liveIndex)
        val streamId = liveIds[liveIndex]
        val channelTitle = liveTitles.getOrNull(liveIndex) ?: uiText(R.string.runtime_channel)
        updateRecordingIndicator()
        activeProgramStatus = uiText(R.string.runtime_live_tv)
        // For example, liveIndex 4 of 120 channels shows "#005 / 120".
        showZapOverlay(
            "#${(liveIndex + 1).toString().padStart(3, '0')} / ${liveIds.size}",
            channelTitle,
            uiText(R.string.runtime_live_tv),
        )

        lifecycleScope.launch {
            val creds = AppPrefs.credsFlow(this@TvPlayerActivity).first()
            if (creds == null) {
                // Only the latest switch may close the activity, so a stale lookup never finishes
                // it.
                if (token == switchToken) {
                    toast(uiText(R.string.runtime_not_logged_in_53802e67))
                    finish()
                }
                return@launch
            }
            try {
                val repo = ServiceLocator.getXtreamRepository(this@TvPlayerActivity, creds)
                val url = repo.liveUrl(streamId)
                // A newer switch happened while resolving; drop this result.
                if (token != switchToken || liveIds.getOrNull(liveIndex) != streamId) return@launch
                AppPrefs.setLastLiveId(this@TvPlayerActivity, streamId)
                // Only a foreground live recording of this stream takes over. With a local URL it
                // plays from the recording buffer. If the recording is active but has no local URL
                // yet, it waits for one. Otherwise the network URL plays directly.
                val recording = activeRecordingForStream(streamId)?.takeIf(::isForegroundLiveRecording)
                val localRecordingUrl = recording?.let { DvrRecordingService.localPlaybackUrl(it.id) }
                if (recording != null && localRecordingUrl != null) {
                    attachExternalLiveBuffer(recording.id, localRecordingUrl, url)
                } else if (recording != null && DvrRecordingService.isActive(recording.id)) {
                    awaitRecordingPlayback(recording.id, url, token)
                } else {
                    play(url)
                }
                refreshEpg(streamId, channelTitle)
            } catch (t: Throwable) {
                // Failures from superseded switches are dropped without a log or message.
                if (token == switchToken) {
                    Log.e("TvIptvPlayer", "Could not resolve live channel id=$streamId", t)
                    showPlaybackError(uiText(R.string.runtime_channel_address_could_not_be_loaded))
                }
            }
        }
    }


    private fun applyPlaybackHeaders(url: String) {
        okHttpDataSourceFactory?.setDefaultRequestProperties(
            NetworkModule.playbackHeaders(applicationContext, url),
        )
    }

    internal fun startPlayback(url: String, mimeOverride: String? = null) {
        applyPlaybackHeaders(url)
        // Reset so applyPreferredAudioTrack runs again for the new URL and recovery offsets start
        // at 0.
        audioSelectionAppliedToUrl = null
        audioRecoveryAttempt = 0
        val p = player ?: return
        val mime = mimeOverride ?: PlaybackSupport.guessMimeType(url, PlaybackSupport.Kind.UNKNOWN)
        val item = MediaItem.Builder().setUri(Uri.parse(url)).apply {
            if (!mime.isNullOrBlank()) setMimeType(mime)
        }.build()
        p.stop()
        p.clearMediaItems()
        // Clears audio overrides left from the previous stream. Those refer to that stream's track
        // groups, and a disabled audio type would otherwise carry over.
        p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
            .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
            .build()
        p.volume = 1f
        p.setMediaItem(item)
        p.prepare()
        p.playWhenReady = true
    }

    /**
     * Picks an audio track by preferredAudioLanguages at most once per media URL.
     */
    private fun applyPreferredAudioTrack(exo: ExoPlayer) {
        if (!autoAudioLanguage) return
        val url = exo.currentMediaItem?.localConfiguration?.uri?.toString() ?: return
        if (audioSelectionAppliedToUrl == url) return
        if (exo.currentTracks.groups.isEmpty()) return
        val audioGroups = exo.currentTracks.groups
            .filter { it.type == C.TRACK_TYPE_AUDIO }
        if (audioGroups.isEmpty()) return

        // Language priority outranks group order. The first language with any supported matching
        // track wins, and within a group the first matching track is used. The sequence stops at
        // the first hit.
        val selectedOverride = preferredAudioLanguages
            .asSequence()
            .flatMap { preferred ->
                audioGroups.asSequence().mapNotNull { group ->
                    val index = (0 until group.length).firstOrNull { index ->
                        group.isTrackSupported(index) &&
                            normalizeLanguage(group.getTrackFormat(index).language) == preferred
                    } ?: return@mapNotNull null
                    TrackSelectionOverride(group.mediaTrackGroup, listOf(index))
                }
            }
            .firstOrNull()
        if (selectedOverride != null) {
            exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
                .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                .addOverride(selectedOverride)
                .build()
        }
        // The URL is marked as handled once any supported audio track exists, even if no preferred
        // language matched. If tracks are not yet supported, a later call tries again.
        val hasSupportedTrack = audioGroups.any { group ->
            (0 until group.length).any { index -> group.isTrackSupported(index) }
        }
        if (hasSupportedTrack) {
            audioSelectionAppliedToUrl = url
        }
    }

    /**
     * After delayMs, reapplies audio selection only if the same player is still READY on the same
     * URL with no audio format.
     */
    private fun scheduleLiveAudioRecovery(exo: ExoPlayer, delayMs: Long) {
        val url = exo.currentMediaItem?.localConfiguration?.uri?.toString() ?: return
        b.playerView.postDelayed({
            val current = player ?: return@postDelayed
            if (current !== exo) return@postDelayed
            val currentUrl = current.currentMediaItem
                ?.localConfiguration
                ?.uri
                ?.toString()
            if (currentUrl != url) return@postDelayed
            if (current.playbackState != Player.STATE_READY) return@postDelayed
            if (current.audioFormat != null) return@postDelayed

            current.trackSelectionParameters = current.trackSelectionParameters.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
                .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                .build()
            // Passes the current attempt and then increments it, so each recovery tries a
            // different fallback offset.
            ensureLiveAudioTrackEnabled(current, audioRecoveryAttempt++)
            current.volume = 1f
        }, delayMs)
    }

    companion object
}
