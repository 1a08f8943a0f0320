package com.example.tviptv.ui

import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import androidx.core.view.isVisible
import androidx.media3.exoplayer.ExoPlayer
import com.example.tviptv.R
import com.example.tviptv.databinding.ActivityTvPlayerBinding
import com.example.tviptv.live.DvrRecordingService
import com.example.tviptv.localization.uiText
import com.example.tviptv.ui.navigation.LiveTvNavigationPolicy
import com.example.tviptv.ui.navigation.RemoteKey
import com.example.tviptv.ui.util.DeltaToast
import com.example.tviptv.ui.util.TvLongPressController
import kotlinx.coroutines.Job

class TvPlayerActivity : ResponsiveTvActivity() {
    private lateinit var binding: ActivityTvPlayerBinding
    private var liveIds: LongArray = LongArray(0)
    private var liveTitles: Array<String> = emptyArray()
    private var liveIndex = 0
    private var player: ExoPlayer? = null
    private var catchupRequest: CatchupRequest? = null
    private var dvrStartInProgress = false
    private val adapter = TvChannelMiniAdapter { index -> switchTo(index) }
    private val okLongPress = TvLongPressController()
    private val dvrUiRunnable = object : Runnable {
        override fun run() {
            if (isFinishing || isDestroyed) return
            updateDvrStatusBadge()
            // Removing before reposting keeps a single one-second chain, even when the runnable is
            // posted again from onStart.
            digitZapHandler.removeCallbacks(this)
            digitZapHandler.postDelayed(this, 1_000)
        }
    }
    private var epgJob: Job? = null
    private var guideEpgJob: Job? = null
    private var dvrCountdownJob: Job? = null
    private var playCandidates: List<String> = emptyList()
    private var playCandidateIndex = 0
    private var recordingPlaybackId: String? = null
    private var externalLiveBufferUrl: String? = null
    private var timeshiftActive = false
    private var reloadLiveAfterChild = false
    private var activeProgramStatus = ""

    // Remote digit channel zapping. Typed digits (the last four are kept) are shown on the
    // zap overlay and the channel is switched after a short pause.
    private var digitZapBuffer = ""
    private val digitZapHandler = Handler(Looper.getMainLooper())
    private val digitZapRunnable = Runnable { commitDigitZap() }
    private val hideZapRunnable = Runnable { hideZapOverlay() }

    // Swallows the confirm key-up that follows picking a channel from the list, so it is
    // not handled as a new press once the list has closed.
    private var suppressConfirmUp = false

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Consumes only the key-up of the confirm press that picked a channel. Resetting the
        // long-press controller stops its pending timer from opening the list again.
        if (suppressConfirmUp && RemoteKey.isConfirm(event.keyCode) && event.action == KeyEvent.ACTION_UP) {
            suppressConfirmUp = false
            okLongPress.reset()
            return true
        }
        // On the player layer, confirm is handled here and never reaches the navigation policy. A
        // first key-down arms the long-press timer and a repeated key-down fires it at once. On
        // key-up, a release that okLongPress does not report as a long press shows the channel
        // info instead.
        if (!overlayVisible() && RemoteKey.isConfirm(event.keyCode)) {
            when (event.action) {
                KeyEvent.ACTION_DOWN -> {
                    if (event.repeatCount == 0) {
                        okLongPress.start { showChannelOverlay(true) }
                    } else if (event.isLongPress || event.repeatCount > 0) {
                        okLongPress.triggerNow { showChannelOverlay(true) }
                    }
                    return true
                }
                KeyEvent.ACTION_UP -> {
                    if (!okLongPress.release()) showCurrentInfo()
                    return true
                }
            }
        }
        if (event.action == KeyEvent.ACTION_DOWN) {
            if (!overlayVisible() && handleDigitZap(event.keyCode)) return true
            if (!overlayVisible()) {
                // During catch-up, Back returns to the live stream of the same channel instead of
                // leaving the player.
                if (RemoteKey.isBack(event.keyCode) && catchupRequest != null) {
                    switchTo(liveIndex)
                    return true
                }
                // Right is taken before the policy lookup, so a RIGHT trigger from the player
                // layer never reaches the policy.
                if (RemoteKey.isRight(event.keyCode)) {
                    showLiveActions()
                    return true
                }
                when (event.keyCode) {
                    KeyEvent.KEYCODE_MENU -> {
                        showLiveActions()
                        return true
                    }
                    KeyEvent.KEYCODE_MEDIA_RECORD -> {
                        // An active or starting recording is toggled, which takes priority over
                        // catch-up. Otherwise, during catch-up the catch-up programme is recorded,
                        // and on live the current channel is recorded.
                        if (DvrRecordingService.activeRecordingId() != null || dvrStartInProgress) { toggleRecording(); return true }
                        catchupRequest?.let { recordCatchup(it); return true }
                        toggleRecording()
                        return true
                    }
                    KeyEvent.KEYCODE_MEDIA_REWIND -> {
                        // During catch-up, seeking goes straight to the player. If there is no
                        // player, the key is still consumed.
                        if (catchupRequest != null) player?.let { applyTimeshiftAction(it, TimeshiftAction.REWIND) } else timeshift(TimeshiftAction.REWIND)
                        return true
                    }
                    KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                        if (catchupRequest != null) player?.let { applyTimeshiftAction(it, TimeshiftAction.FORWARD) } else timeshift(TimeshiftAction.FORWARD)
                        return true
                    }
                    KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                        if (catchupRequest != null) player?.let { applyTimeshiftAction(it, TimeshiftAction.PAUSE_RESUME) } else timeshift(TimeshiftAction.PAUSE_RESUME)
                        return true
                    }
                }
            }
            // The overlay's visibility decides whether the policy treats the key as a player key
            // or a channel-list key.
            liveTvTrigger(event.keyCode)?.let { trigger ->
                val layer = if (overlayVisible()) LiveTvNavigationPolicy.Layer.CHANNEL_LIST else LiveTvNavigationPolicy.Layer.PLAYER
                when (LiveTvNavigationPolicy.action(layer, trigger)) {
                    LiveTvNavigationPolicy.Action.ZAP_PREVIOUS -> zapBy(-1)
                    LiveTvNavigationPolicy.Action.ZAP_NEXT -> zapBy(1)
                    LiveTvNavigationPolicy.Action.OPEN_CHANNEL_LIST -> showChannelOverlay(true)
                    LiveTvNavigationPolicy.Action.CLOSE_CHANNEL_LIST -> showChannelOverlay(false)
                    LiveTvNavigationPolicy.Action.CONFIRM_CHANNEL -> {
                        // A negative index means no row has focus, so no switch happens, but the
                        // list still closes.
                        adapter.focusedIndex().takeIf { it >= 0 }?.let { switchTo(it) }
                        suppressConfirmUp = true
                        okLongPress.reset()
                        showChannelOverlay(false)
                    }
                    LiveTvNavigationPolicy.Action.SHOW_INFO -> showCurrentInfo()
                    LiveTvNavigationPolicy.Action.SHOW_EPG -> openEpgDialog()
                    LiveTvNavigationPolicy.Action.EXIT_PLAYER -> finish()
                    LiveTvNavigationPolicy.Action.PASS_THROUGH -> return super.dispatchKeyEvent(event)
                }
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    private fun liveTvTrigger(keyCode: Int): LiveTvNavigationPolicy.Trigger? = when {
        RemoteKey.isUp(keyCode) || keyCode == KeyEvent.KEYCODE_CHANNEL_UP -> LiveTvNavigationPolicy.Trigger.UP
        RemoteKey.isDown(keyCode) || keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN -> LiveTvNavigationPolicy.Trigger.DOWN
        RemoteKey.isLeft(keyCode) -> LiveTvNavigationPolicy.Trigger.LEFT
        RemoteKey.isRight(keyCode) -> LiveTvNavigationPolicy.Trigger.RIGHT
        RemoteKey.isConfirm(keyCode) -> LiveTvNavigationPolicy.Trigger.CONFIRM
        RemoteKey.isBack(keyCode) -> LiveTvNavigationPolicy.Trigger.BACK
        keyCode == KeyEvent.KEYCODE_GUIDE -> LiveTvNavigationPolicy.Trigger.GUIDE
        keyCode == KeyEvent.KEYCODE_INFO -> LiveTvNavigationPolicy.Trigger.INFO
        keyCode == KeyEvent.KEYCODE_MENU -> LiveTvNavigationPolicy.Trigger.MENU
        else -> null
    }

    /** Accumulate a digit, show it on the zap overlay, and (re)start the commit timer. */
    private fun handleDigitZap(keyCode: Int): Boolean {
        val digit = when (keyCode) {
            KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_NUMPAD_0 -> "0"
            KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_NUMPAD_1 -> "1"
            KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_NUMPAD_2 -> "2"
            KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_NUMPAD_3 -> "3"
            KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_NUMPAD_4 -> "4"
            KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_NUMPAD_5 -> "5"
            KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_NUMPAD_6 -> "6"
            KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_NUMPAD_7 -> "7"
            KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_NUMPAD_8 -> "8"
            KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_NUMPAD_9 -> "9"
            else -> return false
        }
        // While the channel is locked for recording, digits are swallowed and the buffer is left
        // untouched.
        if (isDvrChannelLocked()) {
            toast(uiText(R.string.dvr_channel_locked))
            return true
        }
        // Only the last four digits are kept. For example, typing 1, 2, 3, 4, 5 leaves "2345".
        digitZapBuffer = (digitZapBuffer + digit).takeLast(4)
        showZapOverlay(
            number = "#$digitZapBuffer",
            title = uiText(R.string.runtime_channel_number),
            status = uiText(R.string.runtime_waiting_for_channel_number),
            autoHide = false
        )
        // Each digit restarts the 900 ms commit timer. It also cancels any pending hide, so the
        // overlay stays up while typing.
        digitZapHandler.removeCallbacks(digitZapRunnable)
        digitZapHandler.removeCallbacks(hideZapRunnable)
        digitZapHandler.postDelayed(digitZapRunnable, 900L)
        return true
    }

    private fun commitDigitZap() {
        // Channel numbers are 1-based: "0012" gives 12, which is index 11. An all-zero buffer
        // gives 0 and is ignored silently.
        val number = digitZapBuffer.toIntOrNull()
        digitZapBuffer = ""
        if (number == null || number <= 0) return
        val index = number - 1
        if (index in liveIds.indices) {
            switchTo(index)
        } else {
            showZapOverlay(
                number = "#$number",
                title = uiText(R.string.runtime_channel_not_found),
                status = uiText(R.string.runtime_no_channel_with_that_number)
            )
        }
    }

    private fun showZapOverlay(number: String, title: String, status: String, autoHide: Boolean = true) {
        binding.zapNumber.text = number
        binding.zapTitle.text = title
        binding.zapStatus.text = status
        // Cancels a running fade-out, whose end action would otherwise hide the overlay that was
        // just shown.
        binding.zapOverlay.animate().cancel()
        binding.zapOverlay.alpha = 1f
        binding.zapOverlay.isVisible = true
        digitZapHandler.removeCallbacks(hideZapRunnable)
        if (autoHide) {
            digitZapHandler.postDelayed(hideZapRunnable, 1800)
        }
    }

    /** OK: shows the current channel's number, title and programme status on the zap overlay. */
    private fun showCurrentInfo() {
        if (liveIds.isEmpty()) return
        // For example, liveIndex 4 of 120 channels shows "#005 / 120".
        val number = "#${(liveIndex + 1).toString().padStart(3, '0')} / ${liveIds.size}"
        showZapOverlay(number, liveTitles.getOrNull(liveIndex) ?: uiText(R.string.runtime_channel), currentProgramStatus())
    }

    private fun currentProgramStatus(): String = activeProgramStatus

    private fun hideZapOverlay() {
        if (binding.zapOverlay.isVisible) {
            binding.zapOverlay.animate()
                .alpha(0f)
                .setDuration(180)
                .withEndAction {
                    binding.zapOverlay.isVisible = false
                    // Alpha is restored so the next show starts fully opaque.
                    binding.zapOverlay.alpha = 1f
                }
                .start()
        }
    }

    override fun onStop() {
        digitZapHandler.removeCallbacks(dvrUiRunnable)
        // Pausing on stop keeps audio from playing while the activity is hidden. onStart sets
        // playWhenReady again.
        player?.pause()
        super.onStop()
    }

    override fun onStart() {
        super.onStart()
        digitZapHandler.removeCallbacks(dvrUiRunnable)
        digitZapHandler.post(dvrUiRunnable)
        // After a child screen, playback is not resumed here, because onResume reloads the stream
        // instead.
        if (!reloadLiveAfterChild) player?.playWhenReady = true
    }

    override fun onResume() {
        super.onResume()
        // The reload runs only once after returning from a child screen, and only if there are
        // channels.
        if (!reloadLiveAfterChild || liveIds.isEmpty()) return
        reloadLiveAfterChild = false
        binding.channelOverlay.isVisible = false
        binding.playerView.isVisible = true
        // PlayerView ignores being given the player it already holds, so it is cleared first to
        // force the view to bind to the player again.
        binding.playerView.player = null
        binding.playerView.player = player
        binding.playerView.requestFocus()
        binding.playerView.postDelayed({
            if (isFinishing || isDestroyed) return@postDelayed
            val recordingId = recordingPlaybackId
            // The timeshift buffer URL is reused only while its recording is still running and the
            // URL is not blank; otherwise the current channel is reloaded live.
            val liveBufferUrl = externalLiveBufferUrl?.takeIf {
                recordingId != null && DvrRecordingService.isActive(recordingId) && it.isNotBlank()
            }
            if (liveBufferUrl != null) {
                timeshiftActive = true
                playCandidates = listOf(liveBufferUrl)
                playCandidateIndex = 0
                startPlayback(liveBufferUrl, "application/x-mpegURL")
            } else {
                stopTimeshiftBuffer()
                val targetIndex = liveIndex
                binding.playerView.postDelayed({
                    // Skipped if the user has zapped elsewhere during the one-second delay, so a
                    // late reload never overrides a newer channel.
                    if (!isFinishing && !isDestroyed && liveIndex == targetIndex) switchTo(targetIndex, recovering = true)
                }, 1_000)
            }
        }, 250)
    }

    override fun onDestroy() {
        okLongPress.reset()
        dvrCountdownJob?.cancel()
        dvrCountdownJob = null
        stopTimeshiftBuffer()
        digitZapHandler.removeCallbacks(digitZapRunnable)
        digitZapHandler.removeCallbacks(hideZapRunnable)
        digitZapHandler.removeCallbacks(dvrUiRunnable)
        epgJob?.cancel()
        guideEpgJob?.cancel()
        // The player is released last, after the jobs and callbacks that could still touch it are
        // stopped.
        player?.release()
        player = null
        super.onDestroy()
    }

    private fun toast(msg: String) = DeltaToast.show(this, msg, false)

    data class CatchupRequest(
        val streamId: Long,
        val startMs: Long,
        val endMs: Long
    )

    private enum class TimeshiftAction { PAUSE_RESUME, REWIND, FORWARD }

    companion object {
    }
}
