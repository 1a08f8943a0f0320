package com.example.tviptv.ui

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import androidx.media3.common.AudioAttributes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.ui.AspectRatioFrameLayout
import com.example.tviptv.R
import com.example.tviptv.databinding.ActivityTvPlayerBinding
import com.example.tviptv.live.DvrRecordingService
import com.example.tviptv.localization.uiText
import com.example.tviptv.player.PlaybackRetryPolicy
import com.example.tviptv.player.PlaybackTuning
import com.example.tviptv.player.PlayerRuntimeSettings
import com.example.tviptv.security.SensitiveDataRedactor
import kotlinx.coroutines.Job
import okhttp3.OkHttpClient

class TvPlayerActivity : ResponsiveTvActivity() {

    private lateinit var binding: ActivityTvPlayerBinding
    private var player: ExoPlayer? = null

    private var okHttpDataSourceFactory: OkHttpDataSource.Factory? = null
    private var recordingPlaybackId: String? = null
    private var currentOriginalUrl: String = ""
    private var playbackRecoveryAttempts = 0
    private var catchupRequest: CatchupRequest? = null

    private var liveIds: LongArray = longArrayOf()

    private var liveIndex = 0
    private var guideIndex = 0

    private var switchToken = 0L

    private val digitZapHandler = Handler(Looper.getMainLooper())
    private var guideEpgJob: Job? = null

    private val hideZapRunnable = Runnable { binding.zapOverlay.visibility = View.GONE }

    private var playCandidates: List<String> = emptyList()
    private var playCandidateIndex = 0
    private var maxPlaybackAttempts = 4

    private fun initPlayer(liveBufferProfile: String, client: OkHttpClient) {
        val ds = OkHttpDataSource.Factory(client).also { okHttpDataSourceFactory = it }
        val dataSourceFactory = DefaultDataSource.Factory(this, ds)

        val mediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory)
            .setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy())

        val rtspRendererFactory = PlayerRuntimeSettings.applyTo(
            DefaultRenderersFactory(this),
            PlayerRuntimeSettings.decoderMode(this)
        )

        val exo = ExoPlayer.Builder(this)
            .setRenderersFactory(rtspRendererFactory)
            .setMediaSourceFactory(mediaSourceFactory)
            .setLoadControl(PlaybackTuning.liveLoadControl(liveBufferProfile))
            .build()

        // The true argument lets the player handle audio focus itself.
        exo.setAudioAttributes(AudioAttributes.DEFAULT, true)
        exo.volume = 1f
        binding.playerView.player = exo

        exo.addListener(object : Player.Listener {

            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_READY) {
                    exo.volume = 1f
                    ensureLiveAudioTrackEnabled(exo)
                    // Audio checks run again at 350, 1250 and 2750 ms after READY, on top of the
                    // immediate check.
                    scheduleLiveAudioRecovery(exo, delayMs = 350)
                    scheduleLiveAudioRecovery(exo, delayMs = 1250)
                    scheduleLiveAudioRecovery(exo, delayMs = 2750)
                    applyPreferredAudioTrack(exo)
                    applyPendingTimeshiftAction(exo)
                    // If the channel switches or playback leaves READY within 10 s, the counter
                    // keeps its value.
                    val tokenAtReady = switchToken
                    // Reset the recovery counter once playback has stayed ready on the same channel.
                    digitZapHandler.postDelayed({
                        if (tokenAtReady == switchToken &&
                            player?.playbackState == Player.STATE_READY
                        ) {
                            playbackRecoveryAttempts = 0
                        }
                    }, 10_000)
                }

                if (state == Player.STATE_READY && binding.zapOverlay.visibility == View.VISIBLE) {
                    binding.zapStatus.text = currentProgramStatus()
                    // Clearing the old callback first keeps only one hide pending, so the overlay
                    // stays up 1200 ms after the latest READY.
                    digitZapHandler.removeCallbacks(hideZapRunnable)
                    digitZapHandler.postDelayed(hideZapRunnable, 1200)
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                // Errors that arrive after the player field is cleared are ignored.
                val p = player ?: return
                // Matched by simple class name. Falling behind the live window is handled by
                // jumping to the live edge and preparing again, without moving to another
                // candidate.
                if (error.cause?.javaClass?.simpleName == "BehindLiveWindowException") {
                    Log.w("TvIptvPlayer", "BehindLiveWindowException -> seekToDefaultPosition + retry")
                    p.seekToDefaultPosition()
                    p.prepare()
                    p.playWhenReady = true
                    return
                }

                val currentMediaUri = p.currentMediaItem?.localConfiguration?.uri?.toString()
                // A loopback URL means playback goes through the local timeshift buffer. On any
                // error here the buffer is dropped and the original stream is played directly,
                // rather than trying other candidates.
                if (currentMediaUri?.startsWith("http://127.0.0.1:") == true && currentOriginalUrl.isNotBlank()) {
                    // Copied before teardown so the retry uses the URL and recording id that were
                    // current when the error arrived.
                    val originalUrlToRetry = currentOriginalUrl
                    val bufferedRecordingId = recordingPlaybackId
                    stopTimeshiftBuffer()
                    player?.stop()
                    player?.clearMediaItems()
                    if (bufferedRecordingId != null && DvrRecordingService.isActive(bufferedRecordingId)) {
                        awaitRecordingPlayback(bufferedRecordingId, originalUrlToRetry, switchToken)
                    } else {
                        if (bufferedRecordingId != null) {
                            binding.tvRecordingIndicator.visibility = View.GONE
                        }
                        // Replays after 350 ms, and only if the activity is still alive when the
                        // callback runs.
                        digitZapHandler.postDelayed({
                            if (!isFinishing && !isDestroyed) {
                                play(originalUrlToRetry)
                            }
                        }, 350)
                    }
                    return
                }

                val failedUrl = currentMediaUri
                val expectedFailedUrl = playCandidates.getOrNull(playCandidateIndex)
                // An error for a URL other than the current candidate comes from an earlier
                // attempt. Handling it would advance the candidate index a second time. The check
                // is skipped when either URL is null.
                if (failedUrl != null && expectedFailedUrl != null && failedUrl != expectedFailedUrl) {
                    Log.w("TvIptvPlayer", "Ignoring stale player error uri=${SensitiveDataRedactor.redact(failedUrl)} code=${error.errorCodeName}")
                    return
                }
                val httpResponseCode = (error.cause as? HttpDataSource.InvalidResponseCodeException)?.responseCode
                // 401, 403 and 410 point to an expired provider link. Catch-up recovery is tried
                // first, and live recovery only when there is no catch-up request. If neither is
                // scheduled, the normal candidate fallback follows. A null code is never in the
                // set.
                if (httpResponseCode in PROVIDER_LINK_HTTP_CODES) {
                    if (catchupRequest?.let(::scheduleCatchupRecovery) == true) return
                    if (catchupRequest == null && scheduleLiveRecovery(switchToken)) return
                }
                // A negative index means no candidate is left within maxPlaybackAttempts.
                val fallbackIndex = PlaybackRetryPolicy.nextCandidateIndex(
                    playCandidateIndex,
                    playCandidates.size,
                    maxPlaybackAttempts
                )

                val nextUrl = if (fallbackIndex >= 0) {
                    playCandidateIndex = fallbackIndex
                    playCandidates[fallbackIndex]
                } else {
                    null
                }

                if (nextUrl != null) {
                    startPlayback(nextUrl, null)
                } else {
                    val message = if (httpResponseCode == null) {
                        uiText(this@TvPlayerActivity, R.string.runtime_playback_error_value, error.errorCodeName)
                    } else {
                        uiText(this@TvPlayerActivity, R.string.runtime_playback_error_value_http_value, error.errorCodeName, httpResponseCode)
                    }
                    toast(message)
                    showPlaybackError(message)
                    Log.e(
                        "TvIptvPlayer",
                        "onPlayerError " +
                            "idx=$liveIndex " +
                            "id=${liveIds.getOrNull(liveIndex)} " +
                            "code=${error.errorCodeName} " +
                            "http=$httpResponseCode " +
                            "message=${SensitiveDataRedactor.redact(error.message)}"
                    )
                }
            }

            override fun onEvents(player: Player, events: Player.Events) {
                if (events.contains(Player.EVENT_TRACKS_CHANGED)) ensureLiveAudioTrackEnabled(exo)
                if (events.contains(Player.EVENT_TRACKS_CHANGED)) applyPreferredAudioTrack(exo)
            }
        })

        player = exo
    }

    private fun setupAspectRatioControls() {
        binding.playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
    }

    private fun showChannelOverlay(show: Boolean) {
        binding.channelOverlay.visibility = if (show) View.VISIBLE else View.GONE
        // INVISIBLE keeps the player view's place in the layout while the overlay is shown.
        binding.playerView.visibility = if (show) View.INVISIBLE else View.VISIBLE

        if (show) {
            digitZapHandler.removeCallbacks(hideZapRunnable)
            binding.zapOverlay.animate().cancel()
            binding.zapOverlay.visibility = View.GONE
            guideIndex = liveIndex
            showGuideForChannel(guideIndex)
            binding.rvChannels.scrollToPosition(liveIndex)
            // The row's view holder only exists after the scroll is laid out. Posting waits for
            // that, and focus goes to the list itself if the row is still missing.
            binding.rvChannels.post {
                val holder = binding.rvChannels.findViewHolderForAdapterPosition(liveIndex)
                holder?.itemView?.requestFocus() ?: binding.rvChannels.requestFocus()
            }
        } else {
            // Stops a pending guide load for a channel that is no longer shown.
            guideEpgJob?.cancel()
            binding.playerView.requestFocus()
        }
    }

    fun overlayVisible(): Boolean = binding.channelOverlay.visibility == View.VISIBLE

    private fun zapBy(delta: Int) {
        // Also prevents a modulo by zero below.
        if (liveIds.isEmpty()) return
        if (isDvrChannelLocked()) {
            toast(uiText(this, R.string.dvr_channel_locked))
            return
        }
        // Wraps both ways when |delta| ≤ size. With 10 channels, index 0 and delta -1 give 9, and
        // index 9 and delta +1 give 0.
        val newIndex = (liveIndex + delta + liveIds.size) % liveIds.size
        if (newIndex == liveIndex) return
        switchTo(newIndex)
    }

    companion object {
        private val PROVIDER_LINK_HTTP_CODES = setOf(401, 403, 410)
    }
}
