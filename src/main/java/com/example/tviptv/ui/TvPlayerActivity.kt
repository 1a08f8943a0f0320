/*
 * Runs full-screen live TV on a Media3 ExoPlayer and adds a channel list with a programme guide,
 * numeric zapping, catch-up playback, DVR recording with timeshift, and scheduled recordings and
 * reminders. onCreate reads preferences and builds the playback HTTP client in a coroutine.
 * completeInitialization then creates the player, loads the channel list from a stored session or
 * the intent extras, and calls switchTo, which resolves the stream URL and hands it to play,
 * attachExternalLiveBuffer or awaitRecordingPlayback. All state lives in fields on the main
 * thread, and the counters switchToken, playToken and guideEpgToken let coroutine and
 * delayed-handler work drop results that a newer channel switch or request has made stale. The
 * player listener and dispatchKeyEvent drive most transitions: errors fall back through URL
 * candidates and recovery retries, and remote keys are routed by whether the channel overlay is
 * visible.
 */
package com.example.tviptv.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.databinding.ActivityTvPlayerBinding
import com.example.tviptv.epg.EpgReminder
import com.example.tviptv.epg.EpgReminderScheduler
import com.example.tviptv.epg.EpgReminderStore
import com.example.tviptv.live.DvrEntry
import com.example.tviptv.live.DvrRecordingService
import com.example.tviptv.live.DvrScheduler
import com.example.tviptv.live.DvrStatus
import com.example.tviptv.live.DvrStore
import com.example.tviptv.live.ProviderCatchupResolver
import com.example.tviptv.localization.uiText
import com.example.tviptv.net.NetworkModule
import com.example.tviptv.player.LiveStreamCandidates
import com.example.tviptv.player.PlaybackRetryPolicy
import com.example.tviptv.player.PlaybackSupport
import com.example.tviptv.player.PlaybackTuning
import com.example.tviptv.player.PlayerRuntimeSettings
import com.example.tviptv.security.SensitiveDataRedactor
import com.example.tviptv.ui.appearance.AppearanceRuntime
import com.example.tviptv.ui.navigation.LiveTvNavigationPolicy
import com.example.tviptv.ui.navigation.RemoteKey
import com.example.tviptv.ui.util.DeltaToast
import com.example.tviptv.ui.util.EpgProgramDialog
import com.example.tviptv.ui.util.EpgTimeOffsetDialog
import com.example.tviptv.ui.util.TvLongPressController
import com.example.tviptv.xtream.EpgListing
import com.example.tviptv.xtream.EpgTimeFormatter
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/**
 * Every field is read and written on the main thread; lifecycleScope coroutines resume there too,
 * so they can touch views directly but must check the tokens before applying results.
 */
class TvPlayerActivity : ResponsiveTvActivity() {

    /**
     * Assigned in onCreate before anything else runs; every view in this activity is reached
     * through it.
     */
    internal lateinit var b: ActivityTvPlayerBinding
    /**
     * Stays null until initPlayer succeeds and again after onDestroy releases it, so most callers
     * use safe calls and silently do nothing in those windows.
     */
    internal var player: ExoPlayer? = null

    /**
     * Stream ids in list order; position i is shown as channel number i + 1. liveTitles and
     * liveLogos run parallel to it but may be shorter, so they are always read with getOrNull.
     */
    internal var liveIds: LongArray = longArrayOf()

    /**
     * Starts true and is overwritten in completeInitialization with the stored preference; it
     * gates recording, scheduling and the record actions in the menus.
     */
    private var dvrEnabled: Boolean = true
    /**
     * Together with dvrCountdownStreamId and dvrStartInProgress, this tracks a recording that has
     * been asked to start. While dvrStartInProgress is true, canSwitchTo allows only
     * dvrCountdownStreamId, and toggleRecording cancels this job instead of starting another.
     */
    internal var dvrCountdownJob: Job? = null
    internal var dvrCountdownStreamId: Long? = null
    internal var dvrStartInProgress: Boolean = false

    /**
     * The first callback switches to the picked row and closes the list. The second loads the
     * guide panel for a row position without changing playback.
     */
    private val adapter = TvChannelMiniAdapter(
        { pos -> switchTo(pos); showChannelOverlay(false) },
        { pos -> showGuideForChannel(pos) }
    )

    /**
     * Receives the full listing list and the EPG offset from bindGuideEpg and showGuideForChannel.
     */
    private val guideEpgAdapter = TvEpgProgramAdapter()

    /**
     * Index into liveIds of the channel that is playing; completeInitialization and switchTo clamp
     * it into range.
     */
    internal var liveIndex: Int = 0
    // Guide offset follows the channel that was playing when guide opened.
    // We add manual ± jumps on top, so switching channels doesn't nuke your time travel.
    internal var guideIndex: Int = 0

    /**
     * Incremented by play for each new URL and passed to prepareLivePlayback so that superseded
     * preparation work can tell it is no longer current.
     */
    internal var playToken: Long = 0L
    /**
     * Incremented once per switchTo. Coroutines, delayed retries and recording starts capture it
     * and do nothing if it has changed by the time they run.
     */
    internal var switchToken: Long = 0L
    /**
     * Ordered URLs to try for the current stream; playCandidateIndex points at the one loaded.
     * onPlayerError advances the index on failure and ignores errors whose URI is not the expected
     * candidate.
     */
    private var playCandidates: List<String> = emptyList()
    private var playCandidateIndex: Int = 0


    /**
     * Kept so applyPlaybackHeaders can replace the default request headers for each URL before
     * playback starts; all requests from the player go through this factory.
     */
    private var okHttpDataSourceFactory: OkHttpDataSource.Factory? = null
    /**
     * Tells a short OK press (info) from a long one (channel list) while the list is hidden.
     */
    private val okLongPress = TvLongPressController()

    /**
     * Candidate attempts allowed per stream. The stored retry count plus one replaces it, clamped
     * to 1..8, so a stored value of 2 gives 3; catch-up playback can raise it to the number of
     * archive candidates.
     */
    private var maxPlaybackAttempts: Int = 4
    /**
     * Counts delayed audio recoveries on the current URL; each one forces the next supported audio
     * track in rotation. startPlayback resets it to 0.
     */
    private var audioRecoveryAttempt: Int = 0
    /**
     * URL for which the preferred audio language has already been applied, so
     * applyPreferredAudioTrack acts at most once per URL after a supported track exists. Cleared
     * by startPlayback and whenever the language preferences load.
     */
    private var audioSelectionAppliedToUrl: String? = null
    /**
     * Provider URL of the current stream. It is kept while the player reads a local recording
     * buffer, so error recovery, the retry dialog and catch-up recording can return to the
     * provider.
     */
    private var currentOriginalUrl: String = ""
    /**
     * Used until the stored audio preferences load; an empty stored list also falls back to the
     * same five codes.
     */
    private var autoAudioLanguage: Boolean = true
    private var preferredAudioLanguages: List<String> = listOf("hr", "en", "bs", "sr", "de")
    /**
     * Parallel to liveIds; a blank logo becomes null when the rows are built.
     */
    private var liveTitles: Array<String> = emptyArray()
    private var liveLogos: Array<String> = emptyArray()
    // EPG cache
    internal val epgCache = HashMap<Long, List<EpgListing>>()
    /**
     * Job for the playing channel's EPG in refreshEpg; each refresh cancels the previous one.
     */
    private var epgJob: Job? = null
    /**
     * Job for the guide panel's listings; showGuideForChannel cancels the previous job, and
     * closing the overlay cancels it too.
     */
    private var guideEpgJob: Job? = null
    /**
     * Incremented for each guide request, so a response that arrives after a newer request is
     * discarded even if its job was not cancelled in time.
     */
    private var guideEpgToken: Long = 0L
    // Live EPG should show real-world schedule. Keep this at 0 unless a portal has a confirmed UTC offset.
    internal var epgOffsetMinutes: Int = 0

    /**
     * Status line shown on the zap overlay. switchTo resets it to the live-TV label, and
     * refreshEpg replaces it with the current programme's title once listings arrive.
     */
    internal var activeProgramStatus: String = ""

    // ---- Numeric zapping ----
    // Remote digit channel zapping. Typed digits (the last four are kept) are shown on the
    // zap overlay and the channel is switched after a short pause.
    private val digitZapHandler = Handler(Looper.getMainLooper())
    /**
     * Holds at most four digits; commitDigitZap clears it.
     */
    private var digitZapBuffer: String = ""
    private val digitZapRunnable = Runnable { commitDigitZap() }

    private val hideZapRunnable = Runnable { hideZapOverlay() }

    /**
     * Refreshes the recording indicator once per DVR_UI_REFRESH_MS (1 s) by reposting itself.
     * onStart starts the loop, onStop and onDestroy remove it, and it stops reposting once the
     * activity is finishing.
     */
    private val dvrUiRunnable = object : Runnable {
        override fun run() {
            if (!isFinishing && !isDestroyed) {
                updateRecordingIndicator()
                digitZapHandler.postDelayed(this, DVR_UI_REFRESH_MS)
            }
        }
    }

    // ---- Catchup (Timeshift) ----
    private var catchupRequest: CatchupRequest? = null
    /**
     * Recording whose local buffer URL the player is reading, or null; stopTimeshiftBuffer clears
     * it.
     */
    private var recordingPlaybackId: String? = null

    // ---- Timeshift (pause/rewind/forward) ----
    private var timeshiftActive: Boolean = false
    private var externalLiveBufferUrl: String? = null
    /**
     * Consumed once by applyPendingTimeshiftAction when playback reaches READY;
     * stopTimeshiftBuffer drops it.
     */
    private var pendingTimeshiftAction: TimeshiftAction? = null

    private enum class TimeshiftAction { PAUSE_RESUME, REWIND, FORWARD }

    // ---- Auto recovery ----
    private var playbackErrorDialogVisible: Boolean = false
    /**
     * Live-link recoveries used on the current channel, capped at 2 by scheduleLiveRecovery. It is
     * reset by a non-recovering switchTo or after 10 s of steady READY.
     */
    private var playbackRecoveryAttempts: Int = 0
    /**
     * Catch-up link recoveries, capped at 3 by scheduleCatchupRecovery; a fresh catch-up request
     * resets it.
     */
    private var catchupRecoveryAttempts: Int = 0

    // Swallows the confirm key-up that follows picking a channel from the list, so it is
    // not handled as a new press once the list has closed.
    private var suppressConfirmUp: Boolean = false
    /**
     * Set when multiview opens. onStart then leaves the player paused, and onResume rebuilds
     * playback once and clears the flag.
     */
    private var reloadLiveAfterChild: Boolean = false

    /**
     * Styling runs after show(), once the dialog's window and views exist, and the shown dialog is
     * returned.
     */
    private fun AlertDialog.Builder.showWithAppearance(): AlertDialog =
        create().apply {
            show()
            AppearanceRuntime.styleDialog(this)
        }


    /**
     * Layout and lists are set up at once, but the player is built only in completeInitialization
     * after the coroutine has read the preferences and created the client, so player stays null
     * until then.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        b = ActivityTvPlayerBinding.inflate(layoutInflater)
        setContentView(b.root)
        activeProgramStatus = uiText(R.string.runtime_live_tv)

        b.rvChannels.layoutManager = LinearLayoutManager(this)
        b.rvChannels.adapter = adapter
        b.rvGuideEpg.layoutManager = LinearLayoutManager(this)
        b.rvGuideEpg.adapter = guideEpgAdapter
        // With no item animator, resubmitting listings redraws the rows in place without animating
        // them.
        b.rvGuideEpg.itemAnimator = null


        configureControllerForTv()

        // The two preference reads and the client creation run one after another;
        // completeInitialization runs only after all three finish.
        lifecycleScope.launch {
            // CancellationException is rethrown so that lifecycle cancellation ends the coroutine
            // instead of being treated as a failed read; any other error falls back to the
            // "stable" profile.
            val liveBufferProfile = try {
                AppPrefs.liveBufferProfileFlow(this@TvPlayerActivity).first()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                Log.w("TvIptvPlayer", "Live buffer preference could not be read; using stable profile", error)
                "stable"
            }
            // A failed read keeps DVR available (true) rather than hiding the recording actions.
            val storedDvrEnabled = try {
                AppPrefs.dvrEnabledFlow(this@TvPlayerActivity).first()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                Log.w("TvIptvPlayer", "DVR preference could not be read; keeping DVR available", error)
                true
            }

            // The client is built on the IO dispatcher. If that fails, nothing can play, so the
            // activity shows a message and finishes.
            val playbackHttpClient: OkHttpClient = try {
                withContext(Dispatchers.IO) {
                    playbackClient()
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                Log.e("TvIptvPlayer", "Playback network initialization failed", error)
                toast(uiText(R.string.runtime_player_network_could_not_be_started_on_5aa5b8b8))
                finish()
                return@launch
            }

            // The activity may have been closed while the coroutine was suspended; building a
            // player then would leak it.
            if (isFinishing || isDestroyed) return@launch
            completeInitialization(liveBufferProfile, playbackHttpClient, storedDvrEnabled)
        }
    }

    private var reconnectDelayMs: Int = 30000

    private lateinit var bufProfile: String

    /**
     * Unlike showOverlay, this schedules no auto-hide. Focus goes to the channel list after layout
     * rather than to the player view.
     */
    private fun showOverlayAndFocus() {
        b.channelOverlay.visibility = View.VISIBLE
        b.transportControls.visibility = View.VISIBLE

        // Keep controller hidden (we draw our own overlay)
        try { b.playerView.hideController() } catch (_: Exception) {}

        // IMPORTANT: don't move focus onto playerView (it can steal OK/D-pad and trigger reposition)
        b.channelOverlay.post { b.rvChannels.requestFocus() }
    }

    // Auto-hide overlay
    private val autoHideMs = 4500L
    /**
     * Posted on channelOverlay by bumpHide, and removed and reposted there so only one hide is
     * pending at a time.
     */
    private val hideRunnable = Runnable {
        b.channelOverlay.visibility = View.GONE
        b.transportControls.visibility = View.GONE
        try { b.playerView.hideController() } catch (_: Exception) {}
    }

    /**
     * Each call restarts the 4.5 s countdown; removing first keeps an earlier post from hiding the
     * overlay early.
     */
    private fun bumpHide() {
        b.channelOverlay.removeCallbacks(hideRunnable)
        b.channelOverlay.postDelayed(hideRunnable, autoHideMs)
    }

    /**
     * Shows the same two views as showOverlayAndFocus but leaves focus alone and schedules the
     * auto-hide.
     */
    private fun showOverlay() {
        b.channelOverlay.visibility = View.VISIBLE
        b.transportControls.visibility = View.VISIBLE
        try { b.playerView.hideController() } catch (_: Exception) {}
        bumpHide()
    }

    private fun hideOverlay() {
        b.channelOverlay.visibility = View.GONE
        b.transportControls.visibility = View.GONE
        try { b.playerView.hideController() } catch (_: Exception) {}
    }


    /**
     * Stored preference strings map onto these values: "fill_crop", "fit" and "stretch", with
     * anything else giving BEST_FIT.
     */
    private enum class FillMode { BEST_FIT, FILL_CROP, STRETCH, FIT }

    private var fillMode = FillMode.BEST_FIT

    private fun screenWidth(): Int = resources.displayMetrics.widthPixels
    private fun screenHeight(): Int = resources.displayMetrics.heightPixels
    /**
     * The height is floored at 1 so a zero height cannot divide by zero; 1920 x 1080 gives about
     * 1.78.
     */
    private fun screenAr(): Float = screenWidth().toFloat() / max(1, screenHeight()).toFloat()

    /**
     * True for the FIT and FILL resize modes and false for the others, such as zoom or fixed
     * width.
     */
    private fun isTallContentMode(mode: Int): Boolean {
        return when (mode) {
            AspectRatioFrameLayout.RESIZE_MODE_FIT, AspectRatioFrameLayout.RESIZE_MODE_FILL -> true
            else -> false
        }
    }

    /**
     * 1.70 splits 16:9 panels (about 1.78, FILL) from narrower screens such as 4:3 (1.33, FIT).
     */
    private fun applyBestFitOrCrop(wide: Boolean) {
        val ar = screenAr()
        val mode = if (ar < 1.70f) AspectRatioFrameLayout.RESIZE_MODE_FIT else AspectRatioFrameLayout.RESIZE_MODE_FILL
        b.playerView.resizeMode = mode
    }

    private fun applyForcedFit() {
        b.playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
    }

    /**
     * Zoom is base plus nudge, kept within 1.00 and the cap. For example, on SDK 18 or later, base
     * 1.10 with nudge 0.05 gives 1.15, which is clamped to 1.10.
     */
    private fun applyOverscan(nudge: Float, tiny: Boolean, small: Boolean) {
        val maxZoom = if (Build.VERSION.SDK_INT >= 18) 1.10f else 1.08f
        val base = when {
            tiny -> 1.00f
            small -> 1.05f
            else -> 1.10f
        }
        val zoom = (base + nudge).coerceIn(1.00f, maxZoom)
        b.playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
        b.playerView.scaleX = zoom
        b.playerView.scaleY = zoom
    }

    /**
     * The width-to-height ratio last given to the player's content frame, 0 until one is set.
     * PlayerView keeps no such value itself, so it is held in a view tag.
     */
    private var PlayerView.resizeFactor: Float
        get() = getTag(androidx.media3.ui.R.id.exo_content_frame) as? Float ?: 0f
        set(value) {
            // The value is stored in a view tag keyed by the content frame's id and is also pushed
            // to that frame if it is present.
            setTag(androidx.media3.ui.R.id.exo_content_frame, value)
            findViewById<AspectRatioFrameLayout>(androidx.media3.ui.R.id.exo_content_frame)?.setAspectRatio(value)
        }

    /**
     * Adjusts the content frame's aspect ratio only on one manufacturer's devices running SDK 26
     * to 28, and only while the resize mode is FIT or FILL.
     */
    private fun applyOverscanGuardRail(tiny: Boolean, small: Boolean, wide: Boolean) {
        if (!Build.MANUFACTURER.equals("Amazon", ignoreCase = true)) return
        if (!b.playerView.resizeMode.let { isTallContentMode(it) }) return

        val overscanGuardRailEnabled = Build.VERSION.SDK_INT in 26..28
        if (!overscanGuardRailEnabled) return

        val widthPx = screenWidth().toFloat()
        val heightPx = screenHeight().toFloat()
        // A zero-sized display reports no usable ratio, so nothing is changed.
        if (widthPx <= 0f || heightPx <= 0f) return

        val arClamp = arrayOf(clampAspectRatio(widthPx / heightPx, tiny = tiny, small = small, wide = wide))
        // Changes of 0.02 or less are ignored. For example, a stored 1.77 against a new 1.78
        // leaves the frame untouched.
        val hasChanged = abs(arClamp[0] - b.playerView.resizeFactor) > 0.02f
        if (hasChanged) {

            b.playerView.resizeFactor = arClamp[0]
        }
    }

    /**
     * Keeps the ratio between a floor of 1.6 or 1.7 and a ceiling. Examples: 1920 x 1080 (1.78)
     * stays 1.78; 2.4 becomes 2.2 when not wide but stays 2.4 when wide; 1.33 with tiny set
     * becomes 1.6.
     */
    private fun clampAspectRatio(aspectRatio: Float, tiny: Boolean, small: Boolean, wide: Boolean): Float {
        val min = when {
            tiny || small || wide -> 1.6f
            else -> 1.7f
        }
        val max = if (!wide && aspectRatio >= 2.2f) 2.2f else aspectRatio.coerceAtLeast(1.6f)
        return aspectRatio.coerceIn(min, max)
    }

    /**
     * Same as applyOverscan but with a larger base (1.15, 1.20 or 1.25) and a range of 1.0 to 2.2,
     * so a nudge of 1.5 on the default base gives 2.2.
     */
    private fun applyOverscan2x(nudge: Float, tiny: Boolean, small: Boolean) {
        val base = if (tiny) 1.15f else if (small) 1.20f else 1.25f
        val z = (base + nudge).coerceIn(1.0f, 2.2f)
        b.playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
        b.playerView.scaleX = z
        b.playerView.scaleY = z
    }

    /**
     * Chooses FIT or FILL with the same 1.70 screen-ratio split as applyBestFitOrCrop; with
     * withNudges false it stops there.
     */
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

    /**
     * BEST_FIT on SDK 28 and lower is turned into FILL_CROP in fillMode and continues to the
     * switch below. On newer SDKs it picks FIT or FILL from the screen ratio and returns without
     * changing fillMode.
     */
    private fun applyFillModeAndUi(toast: Boolean) {
        // Auto: NEVER enable Cover/Fill on Fire TV Stick 1 (API 28 and lower).
        // Keep Fill/Stretch manual only.
        val sdk = Build.VERSION.SDK_INT
        if (fillMode == FillMode.BEST_FIT) {
            if (sdk <= 28) {
                fillMode = FillMode.FILL_CROP
                // Fall through and apply FILL_CROP immediately (ensures Cover is actually forced)
                if (toast) toast(uiText(this, R.string.runtime_fill_crop))
            } else {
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

        // STRETCH maps to the same resize mode as FILL_CROP here; the two differ only in the label
        // shown.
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

    /**
     * Any read failure gives "best_fit", and an unrecognised stored string also ends as BEST_FIT.
     * The mode is applied without a toast when the player starts.
     */
    private fun setupAspectRatioControls() {
        // Load initial fill mode from AppPrefs (simple blocking read is OK here)
        fillMode = when (runCatching { runBlocking { AppPrefs.playerFillModeFlow(this@TvPlayerActivity).first() } }.getOrDefault("best_fit")) {
            "fill_crop" -> FillMode.FILL_CROP
            "fit" -> FillMode.FIT
            "stretch" -> FillMode.STRETCH
            else -> FillMode.BEST_FIT
        }
        applyFillModeAndUi(toast = false)

        // Clicking either the overlay or the video shows the overlay and moves focus to the
        // channel list.
        b.channelOverlay.setOnClickListener { showOverlayAndFocus() }
        b.playerView.setOnClickListener { showOverlayAndFocus() }

        // LEFT/RIGHT cycles Fill/Fit/Stretch (Best Fit is handled in Settings)
        b.playerView.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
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

    /**
     * Another path to completeInitialization: it reads the connection preferences, uses the
     * playback client only for the safe buffer profile and the general client otherwise, and keeps
     * DVR on if its preference cannot be read.
     */
    private fun initialize(intent: Intent) {
        lifecycleScope.launch {
            val connection = runCatching { AppPrefs.playerConnectionFlow(this@TvPlayerActivity).first() }
            val liveBufferProfile = connection.getOrNull()?.liveBufferProfile
                ?: AppPrefs.BUFFER_SAFE
            val client = if (liveBufferProfile == AppPrefs.BUFFER_SAFE) {
                NetworkModule.playbackOkHttp(applicationContext)
            } else {
                NetworkModule.okHttp(applicationContext)
            }
            val dvr = runCatching {
                AppPrefs.dvrEnabledFlow(this@TvPlayerActivity).first()
            }.getOrDefault(true)
            completeInitialization(liveBufferProfile, client, dvr)
        }
    }

    /**
     * Order matters: the player must exist before the aspect controls touch the player view, the
     * channel arrays must be settled before the adapter gets rows, and switchTo runs last. An
     * empty channel list finishes the activity.
     */
    private fun completeInitialization(liveBufferProfile: String, client: OkHttpClient, dvrEnabled: Boolean) {
        this.dvrEnabled = dvrEnabled
        // Any exception while building ExoPlayer is logged and ends the activity with a message,
        // so later steps can rely on a player existing.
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
        liveIds = snapshot?.ids ?: intent.getLongArrayExtra("extra_live_ids") ?: longArrayOf()
        liveTitles = snapshot?.titles ?: intent.getStringArrayExtra("extra_live_titles") ?: emptyArray()
        liveLogos = snapshot?.logos ?: intent.getStringArrayExtra("extra_live_logos") ?: emptyArray()
        // A missing session and a missing extra both give index 0.
        liveIndex = snapshot?.selectedIndex ?: intent.getIntExtra("extra_live_index", 0)

        // Single-channel fallback when no list was passed.
        if (liveIds.isEmpty()) {
            val contentId = intent.getLongExtra("extra_content_id", -1L)
            // Ids of zero or below are not treated as a channel, so the list stays empty and the
            // activity closes below.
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
                // If the recording's channel is already in the list, it becomes the selected
                // channel.
                val existingIndex = liveIds.indexOf(entry.streamId)
                if (existingIndex >= 0) {
                    liveIndex = existingIndex
                } else {
                    // The recording's channel is put first with a blank logo so the three arrays
                    // stay aligned.
                    liveIds = longArrayOf(entry.streamId) + liveIds
                    liveTitles = arrayOf(entry.title) + liveTitles
                    liveLogos = arrayOf("") + liveLogos
                    liveIndex = 0
                }
            }
        }

        // For an empty list the range is 0..0, so coerceIn cannot throw. An index of 7 with five
        // channels becomes 4.
        liveIndex = liveIndex.coerceIn(0, (liveIds.size - 1).coerceAtLeast(0))
        guideIndex = liveIndex
        if (liveIds.isEmpty()) {
            toast(uiText(this, R.string.runtime_no_channels_0521898f))
            finish()
            return
        }

        // Rows carry the 1-based channel number, and blank logos become null.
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
                // The stored value is extra retries, so one is added for the first try: 0 gives 1
                // and 10 is clamped to 8.
                maxPlaybackAttempts = (AppPrefs.playbackMaxRetriesFlow(this@TvPlayerActivity).first() + 1).coerceIn(1, 8)
                epgOffsetMinutes = AppPrefs.epgTimeShiftMinutesFlow(this@TvPlayerActivity).first()
                autoAudioLanguage = AppPrefs.audioAutoFlow(this@TvPlayerActivity).first()
                // Any of comma, semicolon, space, newline or tab separates codes. For example,
                // "HRV, eng;en" becomes "hr", "en", "en", and distinct leaves hr and en.
                val languages = AppPrefs.audioLangsFlow(this@TvPlayerActivity).first().orEmpty()
                    .split(',', ';', ' ', '\n', '\t')
                    .map { normalizeLanguage(it) }
                    .filter { !it.isBlank() }
                    .distinct()
                preferredAudioLanguages = languages.ifEmpty { listOf("hr", "en", "bs", "sr", "de") }
                // Clearing the marker lets the newly loaded language order apply to the stream
                // that is already playing.
                audioSelectionAppliedToUrl = null
                player?.let { applyPreferredAudioTrack(it) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Log.w("TvIptvPlayer", "Optional live player preferences could not be loaded", e)
            }
        }
        // Playback starts at once, without waiting for the optional preferences above; they take
        // effect when they arrive.
        switchTo(liveIndex)
    }

    /**
     * The built-in controller is turned off because the activity draws its own overlays; the
     * player view takes focus so remote keys reach the activity.
     */
    private fun configureControllerForTv() {
        b.playerView.useController = false
        b.playerView.controllerAutoShow = false
        b.playerView.isFocusable = true
        b.playerView.isFocusableInTouchMode = true
        b.playerView.requestFocus()
        b.playerView.hideController()
    }

    /**
     * Requests flow OkHttp, then DefaultDataSource, which also handles non-HTTP URIs, then
     * DefaultMediaSourceFactory. Renderers follow the configured decoder mode, and the load
     * control follows the buffer profile.
     */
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

        // The true argument lets ExoPlayer manage audio focus itself.
        exo.setAudioAttributes(AudioAttributes.DEFAULT, true)
        exo.volume = 1f
        b.playerView.player = exo

        exo.addListener(object : Player.Listener {

            // On READY, audio is checked right away and again 0.35, 1.25 and 2.75 s later, since
            // some live streams report their audio format late. Each delayed check does nothing if
            // audio has appeared or the stream has changed.
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_READY) {
                    exo.volume = 1f
                    ensureLiveAudioTrackEnabled(exo)
                    scheduleLiveAudioRecovery(exo, delayMs = 350)
                    scheduleLiveAudioRecovery(exo, delayMs = 1250)
                    scheduleLiveAudioRecovery(exo, delayMs = 2750)
                    applyPreferredAudioTrack(exo)
                    applyPendingTimeshiftAction(exo)
                    // The token captured here makes the 10 s reset below apply only if no channel
                    // switch happened in between.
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

                // Once the stream is ready, the zap overlay shows the programme status and hides
                // 1.2 s later instead of the default 1.8 s.
                if (state == Player.STATE_READY && b.zapOverlay.visibility == View.VISIBLE) {
                    b.zapStatus.text = currentProgramStatus()
                    digitZapHandler.removeCallbacks(hideZapRunnable)
                    digitZapHandler.postDelayed(hideZapRunnable, 1200)
                }
            }

            // Errors are handled in order: a fall behind the live window re-seeks; a failing local
            // recording buffer falls back to the provider; stale errors are ignored; HTTP 401, 403
            // and 410 try link recovery; then the next URL candidate; and finally the error
            // dialog.
            override fun onPlayerError(error: PlaybackException) {
                val p = player ?: return
                // The cause is matched by its simple class name, and the player re-seeks to the
                // live edge and prepares again without counting an attempt.
                if (error.cause?.javaClass?.simpleName == "BehindLiveWindowException") {
                    Log.w("TvIptvPlayer", "BehindLiveWindowException -> seekToDefaultPosition + retry")
                    p.seekToDefaultPosition()
                    p.prepare()
                    p.playWhenReady = true
                    return
                }

                val currentMediaUri = p.currentMediaItem?.localConfiguration?.uri?.toString()
                // A URI on the loopback address means a local recording buffer was playing. Its
                // failure is not tried against other candidates; playback returns to the provider
                // URL instead.
                if (currentMediaUri?.startsWith("http://127.0.0.1:") == true && currentOriginalUrl.isNotBlank()) {
                    val originalUrlToRetry = currentOriginalUrl
                    val bufferedRecordingId = recordingPlaybackId
                    stopTimeshiftBuffer()
                    player?.stop()
                    player?.clearMediaItems()
                    // If the recording is still running, the activity waits for its buffer again;
                    // otherwise it replays the provider URL after 350 ms and hides the recording
                    // indicator.
                    if (bufferedRecordingId != null && DvrRecordingService.isActive(bufferedRecordingId)) {
                        awaitRecordingPlayback(bufferedRecordingId, originalUrlToRetry, switchToken)
                    } else {
                        if (bufferedRecordingId != null) {
                            b.tvRecordingIndicator.visibility = View.GONE
                        }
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
                // A different URI than the expected candidate means the error comes from an
                // earlier load, and acting on it would skip a candidate.
                if (failedUrl != null && expectedFailedUrl != null && failedUrl != expectedFailedUrl) {
                    Log.w("TvIptvPlayer", "Ignoring stale player error uri=${SensitiveDataRedactor.redact(failedUrl)} code=${error.errorCodeName}")
                    return
                }
                val httpResponseCode = (error.cause as? HttpDataSource.InvalidResponseCodeException)?.responseCode
                // A null response code is never in the set, so non-HTTP errors skip link recovery.
                if (httpResponseCode in PROVIDER_LINK_HTTP_CODES) {
                    // With no catch-up active, the safe call gives null, which is not true, so
                    // control moves to the live check.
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
                    // No MIME override is passed, so startPlayback guesses the type from the new
                    // URL.
                    startPlayback(nextUrl, null)
                } else {
                    // The message includes the HTTP code only when the cause carried one.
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
                // A selected track's format arrives after the tracks change; a silent one is left
                // to the checks at and after READY, so the preferred language's track is kept.
                if (events.contains(Player.EVENT_TRACKS_CHANGED) && !exo.currentTracks.isTypeSelected(C.TRACK_TYPE_AUDIO)) ensureLiveAudioTrackEnabled(exo)
                // applyPreferredAudioTrack returns early once it has recorded the current URL, so
                // repeated track changes do not undo a later selection.
                if (events.contains(Player.EVENT_TRACKS_CHANGED)) applyPreferredAudioTrack(exo)
            }
        })

        player = exo
    }

    /**
     * While the list is shown, the video view is INVISIBLE rather than GONE, so its layout stays
     * in place. The guide starts on the playing channel, and focus moves to that row after layout
     * because its view holder may not exist before then.
     */
    private fun showChannelOverlay(show: Boolean) {
        b.channelOverlay.visibility = if (show) View.VISIBLE else View.GONE
        b.playerView.visibility = if (show) View.INVISIBLE else View.VISIBLE

        if (show) {
            digitZapHandler.removeCallbacks(hideZapRunnable)
            b.zapOverlay.animate().cancel()
            b.zapOverlay.visibility = View.GONE
            guideIndex = liveIndex
            showGuideForChannel(guideIndex)
            b.rvChannels.scrollToPosition(liveIndex)
            b.rvChannels.post {
                val holder = b.rvChannels.findViewHolderForAdapterPosition(liveIndex)
                holder?.itemView?.requestFocus() ?: b.rvChannels.requestFocus()
            }
        } else {
            // Closing the list cancels any guide load still running; its token check would drop
            // the result anyway.
            guideEpgJob?.cancel()
            b.playerView.requestFocus()
        }
    }

    /**
     * This one check picks which key handling applies throughout dispatchKeyEvent and whether
     * guide results are bound.
     */
    fun overlayVisible(): Boolean = b.channelOverlay.visibility == View.VISIBLE

    /**
     * Wraps at both ends. With 10 channels, index 0 and delta -1 give (0 - 1 + 10) % 10 = 9. With
     * one channel the index does not change, so nothing happens.
     */
    private fun zapBy(delta: Int) {
        if (liveIds.isEmpty()) return
        if (isDvrChannelLocked()) {
            toast(uiText(this, R.string.dvr_channel_locked))
            return
        }
        val newIndex = (liveIndex + delta + liveIds.size) % liveIds.size
        if (newIndex == liveIndex) return
        switchTo(newIndex)
    }

    // Program guide: shows the channel and EPG labels, loads the listings for the
    // selected channel in the background, and binds them to the guide views.
    private fun showGuideForChannel(index: Int, forceRefresh: Boolean = false) {
        // Guide work is skipped while the list is hidden; an index outside liveIds is ignored.
        if (!overlayVisible()) return
        if (index < 0 || index >= liveIds.size) return
        guideIndex = index

        val channelId = liveIds[index]
        val channelTitle = liveTitles.getOrNull(index) ?: uiText(this, R.string.runtime_channel)

        // The number is zero-padded to three digits with the total after it, like "007" of 120.
        b.tvChannelNumber.text = uiText(
            this,
            R.string.runtime_value_value_87d503c6,
            (index + 1).toString().padStart(3, '0'),
            liveIds.size
        )
        b.tvChannelTitle.text = channelTitle
        b.tvEpgOffset.text = uiText(
            this,
            R.string.runtime_epg_offset_value_f8d9bf3a,
            EpgTimeOffsetDialog.format(this, epgOffsetMinutes)
        )

        val cached = epgCache[channelId]
        // Only a non-empty cached entry counts as a hit; forceRefresh always fetches again.
        if (!cached.isNullOrEmpty() && !forceRefresh) {
            bindGuideEpg(cached)
            return
        }

        // Placeholders and an empty list are shown at once, so the previous channel's listings
        // never appear under the new title.
        b.tvEpgNow.text = uiText(this, R.string.runtime_now_4a024d9c)
        b.tvEpgNext.text = uiText(this, R.string.runtime_next_1cef3d88)
        b.tvEpgLater.text = uiText(this, R.string.runtime_later_83a8626c)
        b.tvGuideEmpty.text = uiText(this, R.string.runtime_loading_program_guide_77ef5dd1)
        b.tvGuideEmpty.visibility = View.VISIBLE
        guideEpgAdapter.submit(emptyList(), epgOffsetMinutes)

        // The token lets a newer request discard the result of an older one.
        val token = ++guideEpgToken
        guideEpgJob?.cancel()
        guideEpgJob = lifecycleScope.launch {
            // Together with the cancel above, the 120 ms wait means scrolling quickly through
            // channels starts a fetch only for the row the user stops on.
            delay(120)
            // Without stored credentials the job ends and the loading text stays.
            val creds = AppPrefs.credsFlow(this@TvPlayerActivity).first() ?: return@launch
            val unifiedRepo = ServiceLocator.getUnifiedEpgRepository(this@TvPlayerActivity, creds)
            // Any fetch error becomes an empty list, which bindGuideEpg shows as "no EPG data".
            val listings = runCatching {
                unifiedRepo.listings(channelId, channelTitle, 48)
            }.getOrDefault(emptyList())
            if (token != guideEpgToken) return@launch
            // The result is also dropped if the list was closed or the user moved to another
            // channel during the fetch.
            if (!overlayVisible() || guideIndex != index) return@launch
            // The stored offset is read again before binding, so a change made in the offset
            // dialog applies to fresh listings.
            epgOffsetMinutes = AppPrefs.epgTimeShiftMinutesFlow(this@TvPlayerActivity).first()
            epgCache[channelId] = listings
            bindGuideEpg(listings)
        }
    }

    internal fun bindGuideEpg(listings: List<EpgListing>) {
        // Now and next are picked by EpgTimeFormatter using the current offset; every label below
        // uses the same offset.
        val selected = EpgTimeFormatter.selectNowNext(listings, epgOffsetMinutes)
        b.tvEpgNow.text = EpgTimeFormatter.formatPrefixed(
            uiText(this, R.string.runtime_now),
            selected.now,
            epgOffsetMinutes,
            true,
            uiText(this, R.string.runtime_no_title_parentheses)
        )
        b.tvEpgNext.text = EpgTimeFormatter.formatPrefixed(
            uiText(this, R.string.runtime_next),
            selected.next,
            epgOffsetMinutes,
            true,
            uiText(this, R.string.runtime_no_title_parentheses)
        )
        // "Later" is the first listing in list order that is neither now nor next.
        val later = listings.firstOrNull { it != selected.now && it != selected.next }
        b.tvEpgLater.text = EpgTimeFormatter.formatPrefixed(
            uiText(this, R.string.runtime_later),
            later,
            epgOffsetMinutes,
            true,
            uiText(this, R.string.runtime_no_title_parentheses)
        )
        b.tvEpgOffset.text = uiText(
            this,
            R.string.runtime_epg_offset_value_f8d9bf3a,
            EpgTimeOffsetDialog.format(this, epgOffsetMinutes)
        )
        guideEpgAdapter.submit(listings, epgOffsetMinutes)
        // The empty-state text and its visibility follow whether any listing exists.
        b.tvGuideEmpty.text = if (listings.isEmpty()) {
            uiText(this, R.string.runtime_no_epg_data_for_channel)
        } else {
            ""
        }
        b.tvGuideEmpty.visibility = if (listings.isEmpty()) View.VISIBLE else View.GONE
        b.rvGuideEpg.scrollToPosition(0)
    }

    /**
     * Order: clamp the index, check the DVR lock, reset the recovery and catch-up state, stop the
     * current stream, bump switchToken, update the UI, and only then resolve the URL in a
     * coroutine. With recovering set, the live recovery counter survives the switch.
     */
    internal fun switchTo(index: Int, recovering: Boolean = false) {
        if (liveIds.isEmpty()) return
        val safeIndex = index.coerceIn(0, liveIds.lastIndex)
        // A running or starting foreground recording locks playback to its own channel.
        if (!canSwitchTo(safeIndex)) {
            toast(uiText(R.string.dvr_channel_locked))
            return
        }
        if (!recovering) playbackRecoveryAttempts = 0
        catchupRequest = null
        catchupRecoveryAttempts = 0
        // Detaching the recording buffer and stopping the player here keeps the old stream from
        // playing or raising errors while the new URL resolves.
        stopTimeshiftBuffer()
        player?.stop()
        liveIndex = safeIndex
        // Everything that captured the old token, such as retries, EPG refreshes and recording
        // starts, now does nothing.
        switchToken += 1
        val token = switchToken
        adapter.setSelectedIndex(safeIndex)
        b.rvChannels.scrollToPosition(liveIndex)
        val streamId = liveIds[liveIndex]
        val channelTitle = liveTitles.getOrNull(liveIndex) ?: uiText(R.string.runtime_channel)
        updateRecordingIndicator()
        activeProgramStatus = uiText(R.string.runtime_live_tv)
        // The zap overlay shows the padded number, the title and the live-TV status until the EPG
        // or the READY state replaces the status.
        showZapOverlay(
            "#${(liveIndex + 1).toString().padStart(3, '0')} / ${liveIds.size}",
            channelTitle,
            uiText(R.string.runtime_live_tv),
        )

        lifecycleScope.launch {
            val creds = AppPrefs.credsFlow(this@TvPlayerActivity).first()
            // A missing login finishes the activity only if this switch is still the latest.
            if (creds == null) {
                if (token == switchToken) {
                    toast(uiText(R.string.runtime_not_logged_in_53802e67))
                    finish()
                }
                return@launch
            }
            try {
                val repo = ServiceLocator.getXtreamRepository(this@TvPlayerActivity, creds)
                // A null URL throws, so it reaches the same error dialog as a failed lookup.
                val url = repo.liveUrl(streamId) ?: error("No live URL for channel id=$streamId")
                // A newer switch happened while resolving; drop this result.
                if (token != switchToken || liveIds.getOrNull(liveIndex) != streamId) return@launch
                AppPrefs.setLastLiveId(this@TvPlayerActivity, streamId)
                // activeRecordingForStream also marks a stored recording as failed when its
                // service has stopped.
                val recording = activeRecordingForStream(streamId)?.takeIf(::isForegroundLiveRecording)
                val localRecordingUrl = recording?.let { DvrRecordingService.localPlaybackUrl(it.id) }
                // A foreground recording with a local URL plays from that buffer; an active one
                // without a URL yet is awaited; otherwise the provider stream plays directly.
                if (recording != null && localRecordingUrl != null) {
                    attachExternalLiveBuffer(recording.id, localRecordingUrl, url)
                } else if (recording != null && DvrRecordingService.isActive(recording.id)) {
                    awaitRecordingPlayback(recording.id, url, token)
                } else {
                    play(url)
                }
                // The EPG refresh starts after playback, so a slow guide fetch never delays the
                // picture.
                refreshEpg(streamId, channelTitle)
            } catch (t: Throwable) {
                // Errors from superseded switches are dropped so they cannot open a dialog over
                // the new channel.
                if (token == switchToken) {
                    Log.e("TvIptvPlayer", "Could not resolve live channel id=$streamId", t)
                    showPlaybackError(uiText(R.string.runtime_channel_address_could_not_be_loaded))
                }
            }
        }
    }


    /**
     * Headers are set on the shared factory, so they apply to every later request, including
     * segment loads, until the next call.
     */
    private fun applyPlaybackHeaders(url: String) {
        okHttpDataSourceFactory?.setDefaultRequestProperties(
            NetworkModule.playbackHeaders(applicationContext, url),
        )
    }

    /**
     * Headers are applied first, then the audio bookkeeping is reset. Stopping, clearing and
     * rebuilding the track parameters keeps a forced audio track from the previous stream out of
     * the new one.
     */
    internal fun startPlayback(url: String, mimeOverride: String? = null) {
        applyPlaybackHeaders(url)
        audioSelectionAppliedToUrl = null
        audioRecoveryAttempt = 0
        // Without a player, only the headers and the audio bookkeeping change.
        val p = player ?: return
        val mime = mimeOverride ?: PlaybackSupport.guessMimeType(url, PlaybackSupport.Kind.UNKNOWN)
        val item = MediaItem.Builder().setUri(Uri.parse(url)).apply {
            if (!mime.isNullOrBlank()) setMimeType(mime)
        }.build()
        p.stop()
        p.clearMediaItems()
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
     * Languages are tried in preference order, and for each one the groups in track order. Within
     * a group, the first supported track whose normalized language matches wins. For example, with
     * preferences hr then en and groups eng then hrv, the hrv track is chosen even though eng
     * comes first.
     */
    private fun applyPreferredAudioTrack(exo: ExoPlayer) {
        if (!autoAudioLanguage) return
        val url = exo.currentMediaItem?.localConfiguration?.uri?.toString() ?: return
        if (audioSelectionAppliedToUrl == url) return
        // Before the tracks are known, the method returns without marking the URL, so a later
        // tracks change tries again.
        if (exo.currentTracks.groups.isEmpty()) return
        val audioGroups = exo.currentTracks.groups
            .filter { it.type == C.TRACK_TYPE_AUDIO }
        if (audioGroups.isEmpty()) return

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
        // The URL counts as handled only if some audio track is supported, even when no preferred
        // language matched, so streams whose audio is not yet decodable are retried on the next
        // tracks change.
        val hasSupportedTrack = audioGroups.any { group ->
            (0 until group.length).any { index -> group.isTrackSupported(index) }
        }
        if (hasSupportedTrack) {
            audioSelectionAppliedToUrl = url
        }
    }

    /**
     * The URL is captured now, and the delayed check acts only if the same player still has that
     * URL, is READY and has no audio format. It then clears the overrides and forces the next
     * track in rotation.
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
            // The post-increment rotates through the candidates: with three supported tracks,
            // successive recoveries force positions 0, 1 and 2.
            ensureLiveAudioTrackEnabled(current, audioRecoveryAttempt++)
            current.volume = 1f
        }, delayMs)
    }

    /**
     * Does nothing when a track is selected and a format has arrived. Otherwise it lists every
     * supported audio track, puts stream-default ones first, and forces the one at fallbackOffset,
     * wrapping around the list.
     */
    private fun ensureLiveAudioTrackEnabled(exo: ExoPlayer, fallbackOffset: Int = 0) {
        val tracks = exo.currentTracks
        val audioGroups = tracks.groups.mapIndexedNotNull { index, group ->
            if (group.type == C.TRACK_TYPE_AUDIO) index to group else null
        }
        if (audioGroups.isEmpty()) return

        val selectedAudio = audioGroups.firstOrNull { (_, group) ->
            (0 until group.length).any { trackIndex -> group.isTrackSelected(trackIndex) }
        }
        if (selectedAudio != null && exo.audioFormat != null) {
            exo.volume = 1f
            return
        }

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
        // Negative offsets count as 0, and larger ones wrap: with two candidates, an offset of 3
        // picks position 1.
        val safeIndex = fallbackOffset.coerceAtLeast(0) % preferred.size
        val (groupIndex, trackIndex) = preferred[safeIndex]
        val group = tracks.groups[groupIndex]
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
     * letters. For example, "ENG-US" becomes "en" and "pt_BR" becomes "pt"; media3's "hbs-hrv"
     * becomes "hr". Null gives an empty string.
     */
    private fun normalizeLanguage(language: String?): String {
        val raw = language?.trim()
            ?.lowercase(Locale.ROOT)
            ?.removePrefix("hbs-")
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

    /**
     * Records the provider URL, takes a new playToken and builds the candidate list. Preparation
     * then runs in a coroutine with the first candidate and its guessed MIME type.
     */
    fun play(url: String) {
        Log.d("TvIptvPlayer", "play live url=${SensitiveDataRedactor.redact(url)}")
        currentOriginalUrl = url
        val token = ++playToken
        // The first entry from LiveStreamCandidates is dropped, and the given URL itself is added
        // first below.
        val fallbacks = LiveStreamCandidates.candidates(url).drop(1)
        // Try the original URL first, then its HTTPS form, then the fallbacks
        val candidates = linkedSetOf<String>().apply {
            add(url)
            // Only an http-to-https swap is added, never the reverse; the linked set keeps the
            // first occurrence of each URL, so duplicates do not cost an attempt.
            swapScheme(url)?.takeIf { it.startsWith("https://", ignoreCase = true) }?.let { add(it) }
            fallbacks.forEach { add(it) }
            fallbacks.forEach { candidate -> swapScheme(candidate)?.takeIf { it.startsWith("https://", ignoreCase = true) }?.let { add(it) } }
        }
        playCandidates = candidates.toList()
        playCandidateIndex = 0
        // If the list is empty, the given URL is used.
        val firstUrl = playCandidates.firstOrNull() ?: url
        val firstMime = PlaybackSupport.guessMimeType(firstUrl, PlaybackSupport.Kind.UNKNOWN)
        lifecycleScope.launch {
            prepareLivePlayback(token, firstUrl, firstMime)
        }
    }

    /**
     * Returns null for anything other than http or https, so such URLs add no variants.
     */
    private fun swapScheme(url: String): String? {
        return when {
            url.startsWith("http://", ignoreCase = true) ->
                "https://" + url.substringAfter("http://")
            url.startsWith("https://", ignoreCase = true) ->
                "http://" + url.substringAfter("https://")
            else -> null
        }
    }

    /**
     * A single local candidate means any error goes to the local-buffer branch in onPlayerError
     * rather than the candidate fallback. The HLS MIME type is given because the local URL may not
     * reveal it, and the live label hides after 1.5 s.
     */
    fun attachExternalLiveBuffer(recordingId: String?, localUrl: String, originalUrl: String) {
        stopTimeshiftBuffer()
        currentOriginalUrl = originalUrl
        recordingPlaybackId = recordingId
        externalLiveBufferUrl = localUrl
        timeshiftActive = true
        playCandidates = listOf(localUrl)
        playCandidateIndex = 0
        startPlayback(localUrl, "application/x-mpegURL")
        b.tvTimeshiftStatus.text = uiText(R.string.timeshift_live)
        b.tvTimeshiftStatus.visibility = View.VISIBLE
        digitZapHandler.postDelayed({ b.tvTimeshiftStatus.visibility = View.GONE }, 1500)
    }

    /**
     * Shows the preparing status, then hands off to the suspending overload with the channel
     * token, so a switch made during the wait can be detected.
     */
    fun awaitRecordingPlayback(
        recordingId: String,
        originalUrl: String,
        channelToken: Long
    ) {
        b.tvTimeshiftStatus.text = uiText(R.string.dvr_preparing)
        b.tvTimeshiftStatus.visibility = View.VISIBLE
        lifecycleScope.launch {
            awaitRecordingPlayback(
                activity = this@TvPlayerActivity,
                channelToken = channelToken,
                recordingId = recordingId,
                originalUrl = originalUrl
            )
        }
    }

    /**
     * Returns false when the channel has changed or two recoveries were already used, so the
     * caller falls back to the other candidates. The delay grows with each attempt: 900 ms, then
     * 1800 ms.
     */
    private fun scheduleLiveRecovery(channelToken: Long, delayMs: Long = 900L): Boolean {
        if (channelToken != switchToken || playbackRecoveryAttempts >= 2) return false
        playbackRecoveryAttempts += 1
        val expectedIndex = liveIndex
        digitZapHandler.postDelayed({
            // The retry is dropped if the activity is closing or the user changed channels in the
            // meantime.
            if (isFinishing || isDestroyed || channelToken != switchToken || liveIndex != expectedIndex) return@postDelayed
            switchTo(expectedIndex, recovering = true)
        }, delayMs * playbackRecoveryAttempts)
        return true
    }

    /**
     * Only clears the buffer state and hides the status; it does not touch the player, so callers
     * stop or reload it themselves.
     */
    fun stopTimeshiftBuffer() {
        timeshiftActive = false
        pendingTimeshiftAction = null
        externalLiveBufferUrl = null
        recordingPlaybackId = null
        b.tvTimeshiftStatus.visibility = View.GONE
    }

    /**
     * Seeking works only on a live buffer that belongs to a recording still running; otherwise a
     * hint is shown.
     */
    private fun timeshift(action: TimeshiftAction) {
        val recordingId = recordingPlaybackId
        if (!timeshiftActive || externalLiveBufferUrl == null || recordingId == null || !DvrRecordingService.isActive(recordingId)) {
            toast(uiText(R.string.timeshift_requires_recording))
            return
        }
        val p = player ?: return
        applyTimeshiftAction(p, action)
    }

    private fun applyPendingTimeshiftAction(exo: ExoPlayer) {
        val action = pendingTimeshiftAction ?: return
        // Cleared before it is applied, so each pending action runs once.
        pendingTimeshiftAction = null
        applyTimeshiftAction(exo, action)
    }

    /**
     * Jumps are 30 s. Rewind stops at 0, and forward stops at the duration when it is known. The
     * status then shows play or pause state and the buffer length.
     */
    private fun applyTimeshiftAction(exo: ExoPlayer, action: TimeshiftAction) {
        when (action) {
            TimeshiftAction.PAUSE_RESUME -> if (exo.isPlaying) exo.pause() else exo.play()
            TimeshiftAction.REWIND -> exo.seekTo((exo.currentPosition - 30_000).coerceAtLeast(0))
            TimeshiftAction.FORWARD -> {
                val duration = exo.duration.takeIf { it > 0 && it != C.TIME_UNSET }
                exo.seekTo((exo.currentPosition + 30_000).let { target -> duration?.let { target.coerceAtMost(it) } ?: target })
            }
        }
        // The duration becomes whole seconds and then minutes and seconds, so 754 000 ms shows as
        // 12 and 34; an unknown duration shows 0 and 0.
        val duration = exo.duration.takeIf { it > 0 && it != C.TIME_UNSET }?.div(1000)?.toInt() ?: 0
        b.tvTimeshiftStatus.text = uiText(
            if (exo.isPlaying) R.string.timeshift_status_playing else R.string.timeshift_status_paused,
            duration / 60,
            duration % 60
        )
        b.tvTimeshiftStatus.visibility = View.VISIBLE
    }

    /**
     * Only meaningful on a local buffer; it jumps to the default (live) position, resumes, and
     * hides the status after 1.5 s.
     */
    fun goLive() {
        if (!timeshiftActive) return
        player?.seekToDefaultPosition()
        player?.play()
        b.tvTimeshiftStatus.text = uiText(R.string.timeshift_live)
        digitZapHandler.postDelayed({ b.tvTimeshiftStatus.visibility = View.GONE }, 1500)
    }

    /**
     * Three outcomes in priority order: a pending start is cancelled, an active recording is
     * stopped, or a new recording starts on the current channel if DVR is on.
     */
    fun toggleRecording() {
        val streamId = liveIds.getOrNull(liveIndex) ?: return
        if (dvrStartInProgress) {
            dvrCountdownJob?.cancel()
            dvrCountdownJob = null
            dvrStartInProgress = false
            dvrCountdownStreamId = null
            b.tvDvrCountdown.visibility = View.GONE
            toast(uiText(R.string.dvr_status_cancelled))
            return
        }
        DvrRecordingService.activeRecordingId()?.let { activeId ->
            stopActiveRecording(activeId)
            return
        }
        if (!dvrEnabled) {
            toast(uiText(R.string.dvr_disabled))
            return
        }
        val channelName = liveTitles.getOrNull(liveIndex) ?: uiText(R.string.runtime_channel)
        // The channel token is captured so the start can tell if the user switched away; the lock
        // is set before launching, so the channel is locked at once.
        val expectedToken = switchToken
        dvrStartInProgress = true
        dvrCountdownStreamId = streamId
        dvrCountdownJob = lifecycleScope.launch {
            toggleRecordingCoroutine(
                channelToken = expectedToken,
                streamId = streamId,
                title = channelName
            )
        }
    }

    /**
     * Whether the recording was a foreground live one is read before stopping, since the stored
     * entry may change once it stops. If the stop call throws, the status is hidden, the error is
     * shown, and the method returns from inside onFailure.
     */
    private fun stopActiveRecording(recordingId: String) {
        val expectedIndex = liveIndex
        val wasReplayAfterStart = DvrStore.get(this, recordingId)?.let { entry ->
            isForegroundLiveRecording(entry)
        } ?: false
        b.tvTimeshiftStatus.text = uiText(R.string.dvr_stopping)
        b.tvTimeshiftStatus.visibility = View.VISIBLE
        runCatching { DvrRecordingService.stop(this, recordingId) }
            .onFailure { error ->
                b.tvTimeshiftStatus.visibility = View.GONE
                toast(error.message ?: uiText(R.string.dvr_status_failed))
                return
            }
        // The rest of the stop runs in the suspending overload with the captured index.
        lifecycleScope.launch {
            stopActiveRecording(
                recordingId = recordingId,
                foregroundRecording = wasReplayAfterStart,
                expectedIndex = expectedIndex
            )
        }
    }

    /**
     * Runs every second from dvrUiRunnable and on each switch. It shows any active recording's
     * title, not only one on the playing channel.
     */
    private fun updateRecordingIndicator() {
        val entry = DvrRecordingService.activeRecordingId()?.let { id -> DvrStore.get(this, id) }
        b.tvRecordingIndicator.visibility = if (entry != null) View.VISIBLE else View.GONE
        if (entry != null) {
            b.tvRecordingIndicator.text = uiText(R.string.dvr_recording_indicator, entry.title)
        }
    }

    /**
     * A foreground live recording is one still recording, open-ended (no planned end) and tied to
     * a real stream id.
     */
    private fun isForegroundLiveRecording(entry: DvrEntry): Boolean = entry.status == DvrStatus.RECORDING && entry.plannedEndAt <= 0L && entry.streamId > 0L

    private fun activeForegroundLiveRecording(): DvrEntry? {
        val activeId = DvrRecordingService.activeRecordingId() ?: return null
        return DvrStore.get(this, activeId)?.takeIf(::isForegroundLiveRecording)
    }

    /**
     * Either a pending start or a running foreground recording locks channel changes, digit
     * zapping and multiview.
     */
    private fun isDvrChannelLocked(): Boolean = dvrStartInProgress || activeForegroundLiveRecording() != null

    /**
     * Indices outside the list are refused. During a pending start, only the pending channel is
     * allowed; during a foreground recording, only its stream; otherwise any channel is allowed.
     */
    private fun canSwitchTo(index: Int): Boolean {
        val streamId = liveIds.getOrNull(index) ?: return false
        if (dvrStartInProgress) return streamId == dvrCountdownStreamId
        val recording = activeForegroundLiveRecording() ?: return true
        return recording.streamId == streamId
    }

    /**
     * Returns the stored recording only while its service is running. A leftover entry is marked
     * FAILED with the current time, keeping any error it already had.
     */
    private fun activeRecordingForStream(streamId: Long): DvrEntry? {
        val recording = DvrStore.recordingForStream(this, streamId) ?: return null
        if (DvrRecordingService.isActive(recording.id)) return recording
        DvrStore.upsert(
            this,
            recording.copy(
                status = DvrStatus.FAILED,
                finishedAt = System.currentTimeMillis(),
                error = recording.error ?: "Recording service is no longer active",
            ),
        )
        return null
    }

    /**
     * The channel list goes into the session store and only its token travels in the intent.
     * Playback stops so two streams don't run at once, and the flag makes onResume restart live
     * playback on return.
     */
    internal fun openMultiview() {
        if (liveIds.isEmpty()) return
        if (isDvrChannelLocked()) {
            toast(uiText(R.string.dvr_channel_locked))
            return
        }
        val token = LivePlaybackSessionStore.put(liveIds, liveTitles, liveLogos, liveIndex, null)
        reloadLiveAfterChild = true
        player?.stop()
        player?.clearMediaItems()
        startActivity(Intent(this, MultiviewActivity::class.java).putExtra("multiview_session", token))
    }

    /**
     * During catch-up the catch-up menu is shown instead. Each label is paired with its action, so
     * the picked row index runs the matching lambda.
     */
    internal fun showLiveActions() {
        catchupRequest?.let { showCatchupActions(it); return }
        val actions = mutableListOf<Pair<String, () -> Unit>>()
        val activeId = DvrRecordingService.activeRecordingId()
        val activeRecording = activeId?.let { DvrStore.get(this, it) }
        when {
            dvrStartInProgress -> actions += uiText(R.string.dvr_cancel_recording) to { toggleRecording() }
            activeRecording != null -> {
                actions += uiText(R.string.dvr_stop_recording_title, activeRecording.title) to { toggleRecording() }
                // Timeshift controls appear only when the player is reading the buffer of the
                // running foreground recording; otherwise multiview and catch-up are offered.
                if (isForegroundLiveRecording(activeRecording) && timeshiftActive && externalLiveBufferUrl != null) {
                    val playAction = if (player?.isPlaying == true) R.string.timeshift_pause else R.string.timeshift_resume
                    actions += uiText(playAction) to { timeshift(TimeshiftAction.PAUSE_RESUME) }
                    actions += uiText(R.string.timeshift_rewind_30) to { timeshift(TimeshiftAction.REWIND) }
                    actions += uiText(R.string.timeshift_forward_30) to { timeshift(TimeshiftAction.FORWARD) }
                    actions += uiText(R.string.timeshift_go_live) to { goLive() }
                } else {
                    actions += uiText(R.string.multiview) to { openMultiview() }
                    actions += uiText(R.string.catchup_watch) to { openEpgDialog() }
                }
                actions += uiText(R.string.schedule_recording) to { showScheduleSourceDialog() }
            }
            else -> {
                if (dvrEnabled) actions += uiText(R.string.record_program) to { toggleRecording() }
                if (dvrEnabled) actions += uiText(R.string.schedule_recording) to { showScheduleSourceDialog() }
                actions += uiText(R.string.multiview) to { openMultiview() }
                actions += uiText(R.string.catchup_watch) to { openEpgDialog() }
            }
        }
        // The recordings list is always offered, last, in every state.
        actions += uiText(R.string.dvr_recordings) to { startActivity(Intent(this, DvrRecordingsActivity::class.java)) }
        AlertDialog.Builder(this)
            .setTitle(R.string.live_actions)
            .setItems(actions.map { it.first }.toTypedArray()) { _, which -> actions.getOrNull(which)?.second?.invoke() }
            .showWithAppearance()
    }

    /**
     * Catch-up seeks act on the player directly, with no recording checks, and "go live" is a full
     * switchTo on the current channel. Recording the archive is offered only when nothing is
     * recording or starting.
     */
    private fun showCatchupActions(archive: CatchupRequest) {
        val exo = player ?: return
        val actions = mutableListOf<Pair<String, () -> Unit>>()
        val activeRecording = DvrRecordingService.activeRecordingId()
            ?.let { DvrStore.get(this, it) }

        when {
            dvrStartInProgress ->
                actions += uiText(R.string.dvr_cancel_recording) to { toggleRecording() }
            activeRecording != null -> {
                actions += uiText(R.string.dvr_stop_recording_title, activeRecording.title) to {
                    toggleRecording()
                }
                if (isForegroundLiveRecording(activeRecording) && timeshiftActive && externalLiveBufferUrl != null) {
                    val playAction =
                        if (exo.isPlaying) R.string.timeshift_pause else R.string.timeshift_resume
                    actions += uiText(playAction) to { timeshift(TimeshiftAction.PAUSE_RESUME) }
                    actions += uiText(R.string.timeshift_rewind_30) to {
                        timeshift(TimeshiftAction.REWIND)
                    }
                    actions += uiText(R.string.timeshift_forward_30) to {
                        timeshift(TimeshiftAction.FORWARD)
                    }
                } else {
                    val playAction =
                        if (exo.isPlaying) R.string.timeshift_pause else R.string.timeshift_resume
                    actions += uiText(playAction) to {
                        applyTimeshiftAction(exo, TimeshiftAction.PAUSE_RESUME)
                    }
                    actions += uiText(R.string.timeshift_rewind_30) to {
                        applyTimeshiftAction(exo, TimeshiftAction.REWIND)
                    }
                    actions += uiText(R.string.timeshift_forward_30) to {
                        applyTimeshiftAction(exo, TimeshiftAction.FORWARD)
                    }
                    actions += uiText(R.string.timeshift_go_live) to {
                        switchTo(liveIndex)
                    }
                }
                actions += uiText(R.string.schedule_recording) to {
                    showScheduleSourceDialog()
                }
            }
            else -> {
                val playAction = if (exo.isPlaying) R.string.timeshift_pause else R.string.timeshift_resume
                actions += uiText(playAction) to { applyTimeshiftAction(exo, TimeshiftAction.PAUSE_RESUME) }
                actions += uiText(R.string.timeshift_rewind_30) to { applyTimeshiftAction(exo, TimeshiftAction.REWIND) }
                actions += uiText(R.string.timeshift_forward_30) to { applyTimeshiftAction(exo, TimeshiftAction.FORWARD) }
                actions += uiText(R.string.timeshift_go_live) to { switchTo(liveIndex) }
                if (dvrEnabled) actions += uiText(R.string.record_program) to { recordCatchup(archive) }
            }
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.live_actions)
            .setItems(actions.map { it.first }.toTypedArray()) { _, which ->
                actions.getOrNull(which)?.second?.invoke()
            }
            .showWithAppearance()
    }

    /**
     * The row order must match the when below: 0 is from EPG, 1 is exact time, 2 is the recordings
     * screen.
     */
    internal fun showScheduleSourceDialog() {
        if (!dvrEnabled) {
            toast(uiText(R.string.dvr_disabled))
            return
        }
        val actions = arrayOf(
            uiText(R.string.dvr_schedule_from_epg),
            uiText(R.string.dvr_schedule_exact_time),
            uiText(R.string.dvr_recordings),
        )
        AlertDialog.Builder(this)
            .setTitle(R.string.schedule_recording)
            .setItems(actions) { _, which ->
                when (which) {
                    0 -> openEpgDialog()
                    1 -> showExactDvrSchedule()
                    2 -> startActivity(Intent(this, DvrRecordingsActivity::class.java))
                }
            }
            .showWithAppearance()
    }

    /**
     * The default start is now plus five minutes, rounded down to the minute. A date, a start time
     * and an end time are then picked in turn, and one Calendar carries the start through the
     * chain.
     */
    private fun showExactDvrSchedule() {
        val streamId = liveIds.getOrNull(liveIndex) ?: return
        val title = liveTitles.getOrNull(liveIndex) ?: uiText(R.string.runtime_channel)
        val today = Calendar.getInstance()
        val start = (today.clone() as Calendar).apply {
            add(Calendar.MINUTE, 5)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        DatePickerDialog(
            this,
            { _, year, month, day ->
                start.set(year, month, day)
                showExactStartTimePicker(streamId, title, start)
            },
            start.get(Calendar.YEAR),
            start.get(Calendar.MONTH),
            start.get(Calendar.DAY_OF_MONTH),
        ).also { dialog ->
            dialog.datePicker.minDate = today.timeInMillis - 1_000L
            dialog.datePicker.maxDate = today.timeInMillis + 365L * 24L * 60L * 60L * 1_000L
            dialog.setTitle(uiText(R.string.dvr_choose_recording_date))
        }.show()
    }

    /**
     * The chosen date keeps the default hour and minute until this picker sets them. Starts within
     * 15 s of now are refused, and the dialog closes without scheduling.
     */
    private fun showExactStartTimePicker(streamId: Long, channelTitle: String, start: Calendar) {
        TimePickerDialog(
            this,
            { _, hour, minute ->
                start.set(Calendar.HOUR_OF_DAY, hour)
                start.set(Calendar.MINUTE, minute)
                start.set(Calendar.SECOND, 0)
                start.set(Calendar.MILLISECOND, 0)
                if (start.timeInMillis <= System.currentTimeMillis() + 15_000L) {
                    toast(uiText(R.string.dvr_start_time_must_be_future))
                    return@TimePickerDialog
                }
                // The end picker opens on start plus one hour, for example 21:00 for a 20:00
                // start.
                val defaultEnd = (start.clone() as Calendar).apply { add(Calendar.HOUR_OF_DAY, 1) }
                showExactEndTimePicker(streamId, channelTitle, start, defaultEnd)
            },
            start.get(Calendar.HOUR_OF_DAY),
            start.get(Calendar.MINUTE),
            true,
        ).also { it.setTitle(uiText(R.string.dvr_choose_start_time)) }.show()
    }

    private fun showExactEndTimePicker(
        streamId: Long,
        channelTitle: String,
        start: Calendar,
        end: Calendar,
    ) {
        TimePickerDialog(
            this,
            { _, hour, minute ->
                end.timeInMillis = start.timeInMillis
                end.set(Calendar.HOUR_OF_DAY, hour)
                end.set(Calendar.MINUTE, minute)
                end.set(Calendar.SECOND, 0)
                end.set(Calendar.MILLISECOND, 0)
                // An end time at or before the start means the recording runs past midnight.
                if (end.timeInMillis <= start.timeInMillis) {
                    end.add(Calendar.DAY_OF_MONTH, 1)
                }
                confirmExactDvrSchedule(
                    streamId = streamId,
                    channelTitle = channelTitle,
                    startMs = start.timeInMillis,
                    endMs = end.timeInMillis,
                )
            },
            end.get(Calendar.HOUR_OF_DAY),
            end.get(Calendar.MINUTE),
            true,
        ).also { it.setTitle(uiText(R.string.dvr_choose_end_time)) }.show()
    }

    /**
     * Start and end are formatted in the device's locale and time zone; the recording title
     * includes the formatted start so repeated manual recordings get different names.
     */
    private fun confirmExactDvrSchedule(
        streamId: Long,
        channelTitle: String,
        startMs: Long,
        endMs: Long,
    ) {
        val formatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
        val zonedStart = formatter.format(Date(startMs))
        val zonedEnd = formatter.format(Date(endMs))
        val title = uiText(R.string.dvr_manual_recording_title, channelTitle, zonedStart)
        AlertDialog.Builder(this)
            .setTitle(R.string.schedule_recording)
            .setMessage(
                uiText(
                    R.string.dvr_schedule_confirmation,
                    channelTitle,
                    zonedStart,
                    zonedEnd,
                ),
            )
            .setPositiveButton(R.string.schedule_recording) { _, _ ->
                scheduleDvrRecording(streamId, title, startMs, endMs, exactClockTime = true)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .showWithAppearance()
    }

    /**
     * Only one recording may exist at a time. The URL and token are captured before stopping,
     * since the archive is fetched by the recording service. On success the activity waits for the
     * recording's playback; on failure it replays the captured URL.
     */
    private fun recordCatchup(streamId: Long, title: String, startMs: Long, endMs: Long) {
        if (!dvrEnabled) {
            toast(uiText(R.string.dvr_disabled))
            return
        }
        if (DvrRecordingService.activeRecordingId() != null || dvrStartInProgress) {
            toast(uiText(R.string.dvr_single_recording_only))
            return
        }
        val recordingId = UUID.randomUUID().toString()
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

    /**
     * The title is the current channel's name followed by the catch-up label, with an empty name
     * if the index has no title.
     */
    private fun recordCatchup(archive: CatchupRequest) {
        recordCatchup(
            archive.streamId,
            liveTitles.getOrNull(liveIndex).orEmpty() + " — " + uiText(R.string.catchup_playing),
            archive.startMs,
            archive.endMs,
        )
    }

    /**
     * Exact clock-time schedules and EPG schedules use different scheduler calls. After a
     * successful schedule, the permission check picks which confirmation to show; failures show
     * the error text.
     */
    private fun scheduleDvrRecording(streamId: Long, title: String, startMs: Long, endMs: Long, exactClockTime: Boolean) {
        if (!dvrEnabled) {
            toast(uiText(R.string.dvr_disabled))
            return
        }
        runCatching {
            if (exactClockTime) DvrScheduler.scheduleExact(this, streamId, title, startMs, endMs)
            else DvrScheduler.schedule(this, streamId, title, startMs, endMs)
        }.onSuccess {
            val exactAlarmsReady = EpgReminderScheduler.ensureUserPermissions(this)
            toast(uiText(
                if (exactAlarmsReady) R.string.dvr_recording_scheduled
                else R.string.dvr_recording_scheduled_permissions
            ))
        }.onFailure { error ->
            toast(error.message ?: uiText(R.string.dvr_status_failed))
        }
    }

    /**
     * Options depend on where now falls. At 20:30, a 19:00-20:00 programme offers watch and
     * record; 20:00-21:00 offers watch, or a recording from 20:30 to 21:00; 22:00 onward offers
     * scheduling and a reminder. Missing or reversed times show a catch-up hint instead.
     */
    private fun handleProgramSelection(streamId: Long, channelTitle: String, item: EpgListing) {
        val start = EpgTimeFormatter.startMs(item, epgOffsetMinutes)
        val end = EpgTimeFormatter.endMs(item, epgOffsetMinutes)
        if (start == null || end == null || end <= start) {
            toast(uiText(R.string.catchup_requires_archive))
            return
        }
        val now = System.currentTimeMillis()
        val programTitle = item.title?.trim().orEmpty().ifBlank { uiText(R.string.runtime_program) }
        val choices = mutableListOf<Pair<String, () -> Unit>>()

        when {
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

        AlertDialog.Builder(this).setTitle(programTitle).setItems(choices.map { it.first }.toTypedArray()) { _, index ->
            choices.getOrNull(index)?.second?.invoke()
        }.showWithAppearance()
    }

    /**
     * A recovery skips the lock check and keeps the existing request and counter; the counter is
     * passed to the resolver, and a fresh request resets it to 0.
     */
    private fun playCatchup(streamId: Long, startMs: Long, endMs: Long, recovering: Boolean = false) {
        if (!recovering && isDvrChannelLocked()) {
            toast(uiText(R.string.dvr_channel_locked))
            return
        }
        if (!recovering) {
            catchupRecoveryAttempts = 0
            catchupRequest = CatchupRequest(streamId, startMs, endMs)
        }
        toast(uiText(R.string.catchup_loading))
        val token = switchToken
        val request = catchupRequest
        lifecycleScope.launch {
            val candidates = runCatching {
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
            // The candidates are dropped if the channel changed or another catch-up request
            // replaced this one during resolution.
            if (token != switchToken || catchupRequest != request) return@launch
            val url = candidates.firstOrNull()
            // No candidate ends catch-up, so live key handling applies again.
            if (url.isNullOrBlank()) {
                catchupRequest = null
                toast(uiText(R.string.catchup_unavailable))
                return@launch
            }
            stopTimeshiftBuffer()
            currentOriginalUrl = url
            // The attempt limit is raised so every distinct archive candidate can be tried; for
            // example, 4 allowed with 6 candidates becomes 6.
            playCandidates = candidates.distinct()
            playCandidateIndex = 0
            maxPlaybackAttempts = maxOf(maxPlaybackAttempts, playCandidates.size)
            startPlayback(url, PlaybackSupport.guessMimeType(url, PlaybackSupport.Kind.UNKNOWN))
            b.tvTimeshiftStatus.text = uiText(R.string.catchup_playing)
            b.tvTimeshiftStatus.visibility = View.VISIBLE
        }
    }

    /**
     * Allows three recoveries with growing delays of 500, 1000 and 1500 ms. The retry runs only if
     * the channel and the request are unchanged; CatchupRequest compares by value.
     */
    private fun scheduleCatchupRecovery(request: CatchupRequest): Boolean {
        val attempt = catchupRecoveryAttempts
        if (attempt >= 3) return false
        catchupRecoveryAttempts = attempt + 1
        val token = switchToken
        digitZapHandler.postDelayed({
            if (!isFinishing && !isDestroyed && token == switchToken && catchupRequest == request) {
                playCatchup(request.streamId, request.startMs, request.endMs, recovering = true)
            }
        }, (catchupRecoveryAttempts * 500L))
        return true
    }

    /**
     * Each reminder gets a random id. It is stored before being scheduled, and the permission
     * result only picks which confirmation text appears.
     */
    private fun scheduleReminder(streamId: Long, channelTitle: String, programTitle: String, startMs: Long) {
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

    /**
     * At most one error dialog at a time. Try again repeats the catch-up request if one is active,
     * otherwise the provider URL; the neutral button zaps forward; close finishes the activity.
     */
    internal fun showPlaybackError(message: String) {
        if (playbackErrorDialogVisible || isFinishing || isDestroyed) return
        playbackErrorDialogVisible = true

        AlertDialog.Builder(this)
            .setTitle(uiText(R.string.runtime_channel_unavailable_72fec1df))
            .setMessage(uiText(R.string.runtime_value_n_ntry_this_channel_again_or_ee5e3b89, message))
            .setPositiveButton(uiText(R.string.runtime_try_again_042c862e)) { _, _ ->
                playbackErrorDialogVisible = false
                val catchup = catchupRequest
                if (catchup != null) {
                    playCatchup(catchup.streamId, catchup.startMs, catchup.endMs)
                } else if (currentOriginalUrl.isNotBlank()) {
                    play(currentOriginalUrl)
                }
            }
            .setNeutralButton(uiText(R.string.runtime_next_channel_68b4bd36)) { _, _ ->
                playbackErrorDialogVisible = false
                zapBy(+1)
            }
            .setNegativeButton(uiText(R.string.runtime_close_bbfa773e)) { _, _ ->
                playbackErrorDialogVisible = false
                finish()
            }
            .setOnCancelListener { playbackErrorDialogVisible = false }
            .showWithAppearance()
    }

    /**
     * Cancels the previous refresh, caches the listings and rebuilds the zap status from the
     * current programme. The "Now:" prefix is stripped, and a blank or "-" result falls back to
     * the live-TV label.
     */
    private fun refreshEpg(streamId: Long, channelName: String) {
        epgJob?.cancel()
        epgJob = lifecycleScope.launch {
            val creds = AppPrefs.credsFlow(this@TvPlayerActivity).first() ?: return@launch
            val repo = ServiceLocator.getUnifiedEpgRepository(this@TvPlayerActivity, creds)

            val listings = runCatching { repo.listings(streamId, channelName, 48) }.getOrDefault(emptyList())
            epgOffsetMinutes = AppPrefs.epgTimeShiftMinutesFlow(this@TvPlayerActivity).first().toInt()
            epgCache[streamId] = listings

            val state = EpgTimeFormatter.selectNowNext(listings, epgOffsetMinutes)
            val nowLabel = uiText(R.string.runtime_now)

            activeProgramStatus = state.now?.let {
                EpgTimeFormatter.formatPrefixed(nowLabel, it, epgOffsetMinutes,
                    noTitleLabel = uiText(R.string.runtime_no_title_parentheses)).removePrefix("$nowLabel:").trim().takeIf { s -> s.isNotBlank() && s != "-" } ?: uiText(R.string.runtime_live_tv)
            } ?: uiText(R.string.runtime_live_tv)

            // Eğer o kanal ekranda seçiliyse EPG panelini güncelle
            if (overlayVisible() && liveIds.getOrNull(guideIndex) == streamId) {
                bindGuideEpg(listings)
            }

            // The status is replaced only on a visible overlay of a stream already READY; before
            // READY, the READY handler refreshes it.
            if (b.zapOverlay.visibility == View.VISIBLE && player?.playbackState == Player.STATE_READY) {
                b.zapStatus.text = currentProgramStatus()
            }
        }
    }

    /**
     * The default target is the guide's channel while the list is open, otherwise the playing one.
     * A non-empty cached entry is reused, and choosing a programme leads to
     * handleProgramSelection.
     */
    private fun openEpgDialog(index: Int = if (overlayVisible()) guideIndex else liveIndex) {
        val id = liveIds.getOrNull(index) ?: return
        lifecycleScope.launch {
            val creds = AppPrefs.credsFlow(this@TvPlayerActivity).first() ?: return@launch
            val repo = ServiceLocator.getUnifiedEpgRepository(this@TvPlayerActivity, creds)
            val channelTitle = liveTitles.getOrNull(index) ?: uiText(R.string.runtime_channel)
            val listings = epgCache[id]?.takeIf { it.isNotEmpty() }
                ?: runCatching { repo.listings(id, channelTitle, 48) }.getOrDefault(emptyList())
            epgOffsetMinutes = AppPrefs.epgTimeShiftMinutesFlow(this@TvPlayerActivity).first().toInt()
            epgCache[id] = listings
            EpgProgramDialog.show(this@TvPlayerActivity, liveTitles.getOrNull(index) ?: uiText(R.string.runtime_epg_4b3bb766), listings, epgOffsetMinutes, { item ->
                handleProgramSelection(id, liveTitles.getOrNull(index) ?: uiText(R.string.runtime_channel), item)
            }, this@TvPlayerActivity::showEpgTimeOffsetDialog)
        }
    }

    /**
     * The stored offset is reloaded before the dialog opens; the callback is not suspending, so
     * applying the new value runs in its own coroutine.
     */
    internal fun showEpgTimeOffsetDialog() {
        lifecycleScope.launch {
            epgOffsetMinutes = AppPrefs.epgTimeShiftMinutesFlow(this@TvPlayerActivity).first().toInt()
            EpgTimeOffsetDialog.show(this@TvPlayerActivity, epgOffsetMinutes) { offset ->
                lifecycleScope.launch {
                    applyEpgTimeOffset(offset.toInt())
                }
            }
        }
    }

    /**
     * Precedence: swallow a leftover confirm key-up, OK handling while the list is hidden, digits,
     * live-only keys, the navigation policy, then the default dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (suppressConfirmUp && RemoteKey.isConfirm(event.keyCode) && event.action == KeyEvent.ACTION_UP) {
            suppressConfirmUp = false
            okLongPress.reset()
            return true
        }
        // With the list hidden, OK is handled by the long-press controller. A key-down starts it,
        // key repeats trigger the list at once, and if release() reports false on key-up the press
        // counts as short and shows channel info.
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
            // Digits zap only with the list hidden; with it open they fall through to normal
            // handling.
            if (!overlayVisible() && handleDigitZap(event.keyCode)) return true
            if (!overlayVisible()) {
                // In catch-up, back returns to live instead of reaching the navigation policy,
                // which could exit the player.
                if (RemoteKey.isBack(event.keyCode) && catchupRequest != null) {
                    switchTo(liveIndex)
                    return true
                }
                // RIGHT is taken here for the actions menu before it could reach the navigation
                // policy.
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
                        // The record key first stops or cancels an existing recording, then
                        // records the archive during catch-up, and otherwise starts a live
                        // recording.
                        if (DvrRecordingService.activeRecordingId() != null || dvrStartInProgress) { toggleRecording(); return true }
                        catchupRequest?.let { recordCatchup(it); return true }
                        toggleRecording()
                        return true
                    }
                    KeyEvent.KEYCODE_MEDIA_REWIND -> {
                        // During catch-up, media keys seek the player directly; on live they
                        // require a running recording's buffer.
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
            // The same key maps to different actions depending on whether the list or the player
            // is in front; keys with no trigger fall to the default dispatch.
            liveTvTrigger(event.keyCode)?.let { trigger ->
                val layer = if (overlayVisible()) LiveTvNavigationPolicy.Layer.CHANNEL_LIST else LiveTvNavigationPolicy.Layer.PLAYER
                when (LiveTvNavigationPolicy.action(layer, trigger)) {
                    LiveTvNavigationPolicy.Action.ZAP_PREVIOUS -> zapBy(-1)
                    LiveTvNavigationPolicy.Action.ZAP_NEXT -> zapBy(1)
                    LiveTvNavigationPolicy.Action.OPEN_CHANNEL_LIST -> showChannelOverlay(true)
                    LiveTvNavigationPolicy.Action.CLOSE_CHANNEL_LIST -> showChannelOverlay(false)
                    LiveTvNavigationPolicy.Action.CONFIRM_CHANNEL -> {
                        // Confirm switches to the focused row, if any, and marks the coming key-up
                        // to be swallowed so it does not act again as a new OK press.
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

    /**
     * Channel up and down keys map like D-pad up and down; GUIDE, INFO and MENU have their own
     * triggers.
     */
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
        // When the channel is locked, the digit is still consumed so it does nothing else, and
        // only a hint is shown.
        if (isDvrChannelLocked()) {
            toast(uiText(R.string.dvr_channel_locked))
            return true
        }
        // Only the last four digits are kept: typing 1, 2, 3, 4, 5 leaves "2345".
        digitZapBuffer = (digitZapBuffer + digit).takeLast(4)
        showZapOverlay(
            number = "#$digitZapBuffer",
            title = uiText(R.string.runtime_channel_number),
            status = uiText(R.string.runtime_waiting_for_channel_number),
            autoHide = false
        )
        digitZapHandler.removeCallbacks(digitZapRunnable)
        digitZapHandler.removeCallbacks(hideZapRunnable)
        // Each digit restarts the 900 ms wait, so the number is taken only after typing pauses.
        digitZapHandler.postDelayed(digitZapRunnable, 900L)
        return true
    }

    /**
     * Leading zeros count for nothing: "007" is channel 7, at index 6. "0" or "0000" is ignored,
     * and a number past the end shows a not-found overlay.
     */
    private fun commitDigitZap() {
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

    /**
     * Any running fade is cancelled and alpha restored so the overlay cannot vanish right after
     * being shown. With autoHide it hides after 1.8 s; without it, it stays until the next hide.
     */
    private fun showZapOverlay(number: String, title: String, status: String, autoHide: Boolean = true) {
        b.zapNumber.text = number
        b.zapTitle.text = title
        b.zapStatus.text = status
        b.zapOverlay.animate().cancel()
        b.zapOverlay.alpha = 1f
        b.zapOverlay.isVisible = true
        digitZapHandler.removeCallbacks(hideZapRunnable)
        if (autoHide) {
            digitZapHandler.postDelayed(hideZapRunnable, 1800)
        }
    }

    /** OK: shows the current channel's number, title and programme status on the zap overlay. */
    private fun showCurrentInfo() {
        if (liveIds.isEmpty()) return
        val number = "#${(liveIndex + 1).toString().padStart(3, '0')} / ${liveIds.size}"
        showZapOverlay(number, liveTitles.getOrNull(liveIndex) ?: uiText(R.string.runtime_channel), currentProgramStatus())
    }

    private fun currentProgramStatus(): String = activeProgramStatus

    /**
     * Fades out over 180 ms, then hides and resets alpha so the next show starts fully opaque.
     */
    private fun hideZapOverlay() {
        if (b.zapOverlay.isVisible) {
            b.zapOverlay.animate()
                .alpha(0f)
                .setDuration(180)
                .withEndAction {
                    b.zapOverlay.isVisible = false
                    b.zapOverlay.alpha = 1f
                }
                .start()
        }
    }

    /**
     * Stops the indicator loop and pauses; the player is kept for when the activity returns.
     */
    override fun onStop() {
        digitZapHandler.removeCallbacks(dvrUiRunnable)
        player?.pause()
        super.onStop()
    }

    /**
     * Removing before posting keeps a second indicator loop from starting. When returning from
     * multiview, playback is left to onResume.
     */
    override fun onStart() {
        super.onStart()
        digitZapHandler.removeCallbacks(dvrUiRunnable)
        digitZapHandler.post(dvrUiRunnable)
        if (!reloadLiveAfterChild) player?.playWhenReady = true
    }

    /**
     * Runs only on return from multiview. The player view is detached and reattached to rebind the
     * video surface; after 250 ms a still-valid recording buffer is restarted, and otherwise the
     * channel is switched again after another second.
     */
    override fun onResume() {
        super.onResume()
        if (!reloadLiveAfterChild || liveIds.isEmpty()) return
        reloadLiveAfterChild = false
        b.channelOverlay.isVisible = false
        b.playerView.isVisible = true
        b.playerView.player = null
        b.playerView.player = player
        b.playerView.requestFocus()
        b.playerView.postDelayed({
            if (isFinishing || isDestroyed) return@postDelayed
            val recordingId = recordingPlaybackId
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
                b.playerView.postDelayed({
                    // The switch is a recovery, so it keeps the recovery counter, and it is
                    // skipped if the user changed channels during the wait.
                    if (!isFinishing && !isDestroyed && liveIndex == targetIndex) switchTo(targetIndex, recovering = true)
                }, 1_000)
            }
        }, 250)
    }

    /**
     * Pending jobs, runnables and coroutines are cancelled before the player is released, so none
     * of them runs against a released player.
     */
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
        player?.release()
        player = null
        super.onDestroy()
    }

    /**
     * Every message here goes through this helper, with the same toast style.
     */
    internal fun toast(msg: String) = DeltaToast.show(this, msg, false)

    /**
     * A data class, so two requests with the same stream and times compare equal; the catch-up
     * coroutines rely on that comparison.
     */
    data class CatchupRequest(
        val streamId: Long,
        val startMs: Long,
        val endMs: Long
    )

    /**
     * The extra keys match the literal strings read in completeInitialization.
     */
    companion object {
        const val EXTRA_URL = "extra_url"
        const val EXTRA_TITLE = "extra_title"

        const val EXTRA_CONTENT_TYPE = "extra_content_type"
        const val EXTRA_LIVE_SESSION = "extra_live_session"

        const val EXTRA_LIVE_IDS = "extra_live_ids"
        const val EXTRA_LIVE_TITLES = "extra_live_titles"
        const val EXTRA_LIVE_LOGOS = "extra_live_logos"
        const val EXTRA_LIVE_INDEX = "extra_live_index"

        private const val TAG = "TvIptvPlayer"
        // HTTP codes that lead onPlayerError to try link recovery before moving on to the next
        // candidate.
        private val PROVIDER_LINK_HTTP_CODES = setOf(401, 403, 410)
        private const val PROVIDER_HANDOFF_SETTLE_MS = 700L
        private const val MULTIVIEW_RETURN_SETTLE_MS = 1000L
        // Period of the recording-indicator refresh in dvrUiRunnable.
        private const val DVR_UI_REFRESH_MS = 1_000L
        // Same 365-day span as the date picker's maximum in showExactDvrSchedule.
        private const val MAX_CUSTOM_SCHEDULE_AHEAD_MS = 365L * 24L * 60L * 60L * 1000L

        const val EXTRA_CONTENT_KEY = "extra_content_key"
        const val EXTRA_CONTENT_ID = "extra_content_id"
        private const val MAX_PROVIDER_RECOVERIES = 2
        private const val MAX_CATCHUP_RECOVERIES = 3
        private const val RECOVERY_RESET_AFTER_MS = 10_000L
        const val MIN_SECONDS_TO_KEEP = 15
    }
}
