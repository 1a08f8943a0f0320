package com.example.tviptv.ui

import android.content.Intent
import android.os.Build
import android.util.Log
import android.view.KeyEvent
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.databinding.ActivityTvPlayerBinding
import com.example.tviptv.live.DvrRecordingService
import com.example.tviptv.live.DvrStore
import com.example.tviptv.localization.uiText
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient

class TvPlayerActivity : ResponsiveTvActivity() {

    private lateinit var b: ActivityTvPlayerBinding
    private var player: ExoPlayer? = null

    private var liveIds: LongArray = longArrayOf()
    private var liveTitles: Array<String> = emptyArray()
    private var liveLogos: Array<String> = emptyArray()

    private var liveIndex: Int = 0

    private var reconnectDelayMs: Int = 30000

    // Live EPG should show real-world schedule. Keep this at 0 unless a portal has a confirmed UTC offset.
    private var epgOffsetMinutes: Int = 0

    private val adapter = TvChannelMiniAdapter { _, index -> switchTo(index) }

    /**
     * Unlike showOverlay, this schedules no auto-hide.
     */
    private fun showOverlayAndFocus() {
        b.overlayRoot.visibility = View.VISIBLE
        b.transportControls.visibility = View.VISIBLE

        // Keep controller hidden (we draw our own overlay)
        try { b.playerView.hideController() } catch (_: Exception) {}

        // IMPORTANT: don't move focus onto playerView (it can steal OK/D-pad and trigger reposition)
        b.overlayRoot.post { b.channelRecycler.requestFocus() }
    }

    // Auto-hide overlay
    private val autoHideMs = 4500L
    private val hideRunnable = Runnable {
        b.overlayRoot.visibility = View.GONE
        b.transportControls.visibility = View.GONE
        try { b.playerView.hideController() } catch (_: Exception) {}
    }

    /**
     * Removing the pending runnable first means only one hide is ever queued, and each call
     * restarts the 4.5 s countdown.
     */
    private fun bumpHide() {
        b.overlayRoot.removeCallbacks(hideRunnable)
        b.overlayRoot.postDelayed(hideRunnable, autoHideMs)
    }

    private fun showOverlay() {
        b.overlayRoot.visibility = View.VISIBLE
        b.transportControls.visibility = View.VISIBLE
        try { b.playerView.hideController() } catch (_: Exception) {}
        bumpHide()
    }

    private fun hideOverlay() {
        b.overlayRoot.visibility = View.GONE
        b.transportControls.visibility = View.GONE
        try { b.playerView.hideController() } catch (_: Exception) {}
    }


    private enum class FillMode { BEST_FIT, FILL_CROP, STRETCH, FIT }

    private var fillMode = FillMode.BEST_FIT

    private fun screenWidth(): Int = resources.displayMetrics.widthPixels
    private fun screenHeight(): Int = resources.displayMetrics.heightPixels
    /**
     * Height is floored at 1 so a zero height cannot divide by zero.
     */
    private fun screenAr(): Float = screenWidth().toFloat() / max(1, screenHeight()).toFloat()

    /**
     * Both FIT and FILL count here; every other resize mode makes the guard rail return early.
     */
    private fun isTallContentMode(mode: Int): Boolean {
        return when (mode) {
            AspectRatioFrameLayout.RESIZE_MODE_FIT, AspectRatioFrameLayout.RESIZE_MODE_FILL -> true
            else -> false
        }
    }

    private fun applyBestFitOrCrop(wide: Boolean) {
        val ar = screenAr()
        // Screens narrower than 1.70 (for example 4:3 = 1.33) use FIT; 16:9 = 1.78 and wider use
        // FILL.
        val mode = if (ar < 1.70f) AspectRatioFrameLayout.RESIZE_MODE_FIT else AspectRatioFrameLayout.RESIZE_MODE_FILL
        b.playerView.resizeMode = mode
    }

    private fun applyForcedFit() {
        b.playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
    }

    private fun applyOverscan(nudge: Float, tiny: Boolean, small: Boolean) {
        val maxZoom = if (Build.VERSION.SDK_INT >= 18) 1.10f else 1.08f
        val base = when {
            tiny -> 1.00f
            small -> 1.05f
            else -> 1.10f
        }
        // The base zoom plus the nudge is clamped to at most maxZoom. For example, small with a
        // nudge of 0.10 gives 1.15, which is capped to 1.10.
        val zoom = (base + nudge).coerceIn(1.00f, maxZoom)
        b.playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
        b.playerView.scaleX = zoom
        b.playerView.scaleY = zoom
    }

    private fun applyOverscanGuardRail(tiny: Boolean, small: Boolean, wide: Boolean) {
        // Applies only on Amazon devices, in FIT or FILL resize mode, and on API 26 to 28.
        if (!Build.MANUFACTURER.equals("Amazon", ignoreCase = true)) return
        if (!b.playerView.resizeMode.let { isTallContentMode(it) }) return

        val overscanGuardRailEnabled = Build.VERSION.SDK_INT in 26..28
        if (!overscanGuardRailEnabled) return

        val widthPx = screenWidth().toFloat()
        val heightPx = screenHeight().toFloat()
        if (widthPx <= 0f || heightPx <= 0f) return

        val arClamp = arrayOf(clampAspectRatio(widthPx / heightPx, tiny = tiny, small = small, wide = wide))
        // Differences of 0.02 or less leave resizeFactor untouched.
        val hasChanged = abs(arClamp[0] - b.playerView.resizeFactor) > 0.02f
        if (hasChanged) {

            b.playerView.resizeFactor = arClamp[0]
        }
    }

    private fun clampAspectRatio(aspectRatio: Float, tiny: Boolean, small: Boolean, wide: Boolean): Float {
        val min = when {
            tiny || small || wide -> 1.6f
            else -> 1.7f
        }
        // Wider than 2.2 (unless wide) is capped at 2.2. Otherwise the upper bound is the ratio
        // itself, floored at 1.6. For example, 1920x1080 gives 1.78 with bounds 1.7..1.78, so
        // 1.78; a 2.4 panel gives 2.2.
        val max = if (!wide && aspectRatio >= 2.2f) 2.2f else aspectRatio.coerceAtLeast(1.6f)
        return aspectRatio.coerceIn(min, max)
    }

    private fun applyOverscan2x(nudge: Float, tiny: Boolean, small: Boolean) {
        val base = if (tiny) 1.15f else if (small) 1.20f else 1.25f
        // For example, the default base 1.25 plus a nudge of 1.5 gives 2.75, which is capped at
        // 2.2; the floor is 1.0.
        val z = (base + nudge).coerceIn(1.0f, 2.2f)
        b.playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
        b.playerView.scaleX = z
        b.playerView.scaleY = z
    }

    private fun applyFillCropMode(withNudges: Boolean) {
        val ar = screenAr()
        val mode = if (ar < 1.70f) AspectRatioFrameLayout.RESIZE_MODE_FIT else AspectRatioFrameLayout.RESIZE_MODE_FILL
        b.playerView.resizeMode = mode

        if (!withNudges) return

        // Note: we no longer apply scale/overscan zoom. "Zoom" is handled by editing Server/Profile.

        val MAX_AR_FOR_ZOOM = 2.15f          // above this is usually pillarboxed lies
        val MIN_USEFUL_WIDTH_PX = 900        // below this Tv Stick gets blurry if you zoom
        val MAX_ZOOM = if (Build.VERSION.SDK_INT >= 18) 1.10f else 1.08f
    }

    private fun applyFillModeAndUi(toast: Boolean) {
        // Auto: NEVER enable Cover/Fill on Fire TV Stick 1 (API 28 and lower).
        // Keep Fill/Stretch manual only.
        val sdk = Build.VERSION.SDK_INT
        if (fillMode == FillMode.BEST_FIT) {
            // On API 28 and lower, BEST_FIT is replaced by FILL_CROP in fillMode itself. Execution
            // then falls through to the mode switch below, which sets RESIZE_MODE_FILL.
            if (sdk <= 28) {
                fillMode = FillMode.FILL_CROP
                // Fall through and apply FILL_CROP immediately (ensures Cover is actually forced)
                if (toast) toast(uiText(this, R.string.runtime_fill_crop))
            } else {
                // API 29 and up keeps BEST_FIT and picks by screen ratio. For example, 4:3 is
                // 1.33, which gives FIT; 16:9 is 1.78, which gives FILL.
                val ar = screenWidth().toFloat() / screenHeight().toFloat()
                if (ar < 1.70f) {
                    // Small / unknown shells (incl. Hisense 4:3-ish): stay in Fit.
                    b.playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                    if (toast) toast(uiText(this, R.string.runtime_best_fit_fit))
                    return
                }
                // Modern panels (API >= 29): FILL / cover makes more sense.
                b.playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
                if (toast) toast(uiText(this, R.string.runtime_best_fit_fill))
                return
            }
        }

        val stretch = fillMode == FillMode.STRETCH
        val mode = when (fillMode) {
            FillMode.FILL_CROP, FillMode.STRETCH -> AspectRatioFrameLayout.RESIZE_MODE_FILL
            FillMode.FIT -> AspectRatioFrameLayout.RESIZE_MODE_FIT
            else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
        }
        b.playerView.resizeMode = mode

        // No scale applied (zoom is handled in settings).

        // Show a short hint ONLY when starting (or re-entering) the player.
        if (toast) {
            val label = when (fillMode) {
                FillMode.BEST_FIT -> getString(R.string.toast_best_fit)
                FillMode.FILL_CROP -> getString(R.string.toast_fill_crop)
                FillMode.FIT -> getString(R.string.toast_fit)
                FillMode.STRETCH -> getString(R.string.toast_stretch)
            }
            toast(label)
        }
    }

    private fun setupAspectRatioControls() {
        // Load initial fill mode from AppPrefs (simple blocking read is OK here)
        fillMode = when (runCatching { runBlocking { AppPrefs.playerFillModeFlow(this@TvPlayerActivity).first() } }.getOrDefault("best_fit")) {
            "fill_crop" -> FillMode.FILL_CROP
            "fit" -> FillMode.FIT
            "stretch" -> FillMode.STRETCH
            else -> FillMode.BEST_FIT
        }
        applyFillModeAndUi(toast = false)

        b.overlayRoot.setOnClickListener { showOverlayAndFocus() }
        b.playerView.setOnClickListener { showOverlayAndFocus() }

        // LEFT/RIGHT cycles Fill/Fit/Stretch (Best Fit is handled in Settings)
        b.playerView.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                // LEFT cycles FILL_CROP, STRETCH, FIT and back; RIGHT goes the other way. From
                // BEST_FIT, the first press leaves it for the cycle.
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    fillMode = when (fillMode) {
                        FillMode.FILL_CROP -> FillMode.STRETCH
                        FillMode.FIT -> FillMode.FILL_CROP
                        FillMode.STRETCH -> FillMode.FIT
                        FillMode.BEST_FIT -> FillMode.FILL_CROP
                    }
                    applyFillModeAndUi(toast = true); showOverlayAndFocus(); true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    fillMode = when (fillMode) {
                        FillMode.FILL_CROP -> FillMode.FIT
                        FillMode.FIT -> FillMode.STRETCH
                        FillMode.STRETCH -> FillMode.FILL_CROP
                        FillMode.BEST_FIT -> FillMode.FIT
                    }
                    applyFillModeAndUi(toast = true); showOverlayAndFocus(); true
                }
                else -> false
            }
        }
    }

    private var dvrEnabled: Boolean = true
    private lateinit var bufProfile: String

    private var autoAudioLanguage: Boolean = true
    private var audioSelectionAppliedToUrl: String? = null
    private var preferredAudioLanguages: List<String> = listOf("hr", "en", "bs", "sr", "de")

    private var maxPlaybackAttempts = 4

    // Guide offset follows the channel that was playing when guide opened.
    // We add manual ± jumps on top, so switching channels doesn't nuke your time travel.
    private var guideIndex: Int = 0

    private fun initialize(intent: Intent) {
        lifecycleScope.launch {
            val connection = runCatching { AppPrefs.playerConnectionFlow(this@TvPlayerActivity).first() }
            val liveBufferProfile = connection.getOrNull()?.liveBufferProfile
                ?: AppPrefs.BUFFER_SAFE
            // BUFFER_SAFE, which is also the value used when the connection prefs cannot be read,
            // selects streamClient; any other profile selects the shared client.
            val client = if (liveBufferProfile == AppPrefs.BUFFER_SAFE) {
                IptvHttp.streamClient
            } else {
                IptvHttp.client
            }
            // If the preference read fails, DVR stays enabled.
            val dvr = runCatching {
                AppPrefs.dvrEnabledFlow(this@TvPlayerActivity).first()
            }.getOrDefault(true)
            completeInitialization(liveBufferProfile, client, dvr)
        }
    }

    private fun completeInitialization(liveBufferProfile: String, client: OkHttpClient, dvrEnabled: Boolean) {
        this.dvrEnabled = dvrEnabled
        // If initPlayer throws, the error is logged and the activity finishes before any controls
        // or channels are set up.
        val initResult = runCatching { initPlayer(liveBufferProfile, client) }
        initResult.exceptionOrNull()?.let { Log.e("TvIptvPlayer", "Player initialization failed", it) }
        if (!initResult.isSuccess) {
            toast(uiText(this, R.string.runtime_player_could_not_be_started_on_this_a574c7a7))
            finish()
            return
        }
        setupAspectRatioControls()

        // A stored session snapshot wins over the intent extras.
        val snapshot = LivePlaybackSessionStore.get(intent.getStringExtra("extra_live_session"))
        // A stored session snapshot takes precedence field by field; intent extras are used only
        // when there is no snapshot.
        liveIds = snapshot?.ids ?: intent.getLongArrayExtra("extra_live_ids") ?: longArrayOf()
        liveTitles = snapshot?.titles ?: intent.getStringArrayExtra("extra_live_titles") ?: emptyArray()
        liveLogos = snapshot?.logos ?: intent.getStringArrayExtra("extra_live_logos") ?: emptyArray()
        liveIndex = snapshot?.selectedIndex ?: intent.getIntExtra("extra_live_index", 0)

        // Single-channel fallback when no list was passed.
        if (liveIds.isEmpty()) {
            val contentId = intent.getLongExtra("extra_content_id", -1L)
            // Only a positive content id creates the single-channel list; otherwise the list stays
            // empty and the activity finishes below.
            if (contentId > 0L) {
                liveIds = longArrayOf(contentId)
                val title = intent.getStringExtra("extra_title") ?: ""
                liveTitles = arrayOf(title.ifBlank { uiText(this, R.string.runtime_channel) })
                liveLogos = arrayOf("")
                liveIndex = 0
            }
        }

        // Jump to the channel of a running foreground live recording, adding it if missing.
        DvrRecordingService.activeRecordingId()?.let { recordingId ->
            val entry = DvrStore.get(this, recordingId)?.takeIf { isForegroundLiveRecording(it) }
            if (entry != null) {
                val existingIndex = liveIds.indexOf(entry.streamId)
                if (existingIndex >= 0) {
                    liveIndex = existingIndex
                } else {
                    // Prepends the recording's channel to all three arrays together so ids, titles
                    // and logos stay index-aligned. It gets a blank logo, and every existing
                    // channel shifts one place later.
                    liveIds = longArrayOf(entry.streamId) + liveIds
                    liveTitles = arrayOf(entry.title) + liveTitles
                    liveLogos = arrayOf("") + liveLogos
                    liveIndex = 0
                }
            }
        }

        // The upper bound is kept at 0 or more because coerceIn throws when max is below min. With
        // an empty list the range is 0..0, and the empty check below then finishes the activity.
        liveIndex = liveIndex.coerceIn(0, (liveIds.size - 1).coerceAtLeast(0))
        guideIndex = liveIndex
        if (liveIds.isEmpty()) {
            toast(uiText(this, R.string.runtime_no_channels_0521898f))
            finish()
            return
        }

        // Missing titles fall back to a generic label, blank logos become null, and channel
        // numbers are 1-based.
        val rows = liveIds.indices.map { i ->
            TvChannelMiniAdapter.ChannelRow(
                liveIds[i],
                liveTitles.getOrNull(i) ?: uiText(this, R.string.runtime_channel),
                (liveLogos.getOrNull(i) ?: "").takeUnless { it.isBlank() },
                i + 1
            )
        }
        adapter.submit(rows)

        // Optional preferences; on failure the defaults above stay in place.
        lifecycleScope.launch {
            try {
                // The stored retry count plus the first try gives the attempt count, clamped to
                // 1..8. For example, 3 retries give 4 attempts and 0 gives 1.
                maxPlaybackAttempts = (AppPrefs.playbackMaxRetriesFlow(this@TvPlayerActivity).first() + 1).coerceIn(1, 8)
                epgOffsetMinutes = AppPrefs.epgTimeShiftMinutesFlow(this@TvPlayerActivity).first()
                autoAudioLanguage = AppPrefs.audioAutoFlow(this@TvPlayerActivity).first()
                // Splits on comma, semicolon and whitespace, so "hr, en;hr" yields pieces with
                // blanks between them. Blanks are dropped and duplicates removed after
                // normalizing. An empty result falls back to the default list.
                val languages = AppPrefs.audioLangsFlow(this@TvPlayerActivity).first()
                    .split(',', ';', ' ', '\n', '\t')
                    .map { normalizeLanguage(it) }
                    .filter { !it.isBlank() }
                    .distinct()
                preferredAudioLanguages = languages.ifEmpty { listOf("hr", "en", "bs", "sr", "de") }
                // Clearing the marker makes applyPreferredAudioTrack pick a track again with the
                // newly loaded languages.
                audioSelectionAppliedToUrl = null
                player?.let { applyPreferredAudioTrack(it) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Log.w("TvIptvPlayer", "Optional live player preferences could not be loaded", e)
            }
        }
        switchTo(liveIndex)
    }

    /**
     * The built-in controller is disabled because the overlay is drawn by this activity, yet
     * playerView stays focusable so it can receive keys.
     */
    private fun configureControllerForTv() {
        b.playerView.useController = false
        b.playerView.controllerAutoShow = false
        b.playerView.isFocusable = true
        b.playerView.isFocusableInTouchMode = true
        b.playerView.requestFocus()
        b.playerView.hideController()
    }

    companion object {
        const val MIN_SECONDS_TO_KEEP = 15
    }

}
