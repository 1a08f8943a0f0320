package com.example.tviptv.ui

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.recyclerview.widget.LinearLayoutManager
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.databinding.ActivityTvPlayerBinding
import com.example.tviptv.localization.uiText
import com.example.tviptv.ui.appearance.AppearanceRuntime
import com.example.tviptv.ui.util.TvLongPressController
import com.example.tviptv.xtream.EpgListing
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import okhttp3.OkHttpClient

class TvPlayerActivity : ResponsiveTvActivity() {

    internal lateinit var b: ActivityTvPlayerBinding
    internal var player: ExoPlayer? = null

    internal var liveIds: LongArray = longArrayOf()

    private var dvrEnabled: Boolean = true
    internal var dvrCountdownJob: Job? = null
    internal var dvrCountdownStreamId: Long? = null
    internal var dvrStartInProgress: Boolean = false

    private val adapter = TvChannelMiniAdapter(
        { pos -> switchTo(pos); showChannelOverlay(false) },
        { pos -> showGuideForChannel(pos) }
    )

    private val guideEpgAdapter = TvEpgProgramAdapter()

    internal var liveIndex: Int = 0
    internal var guideIndex: Int = 0

    internal var playToken: Long = 0L
    internal var switchToken: Long = 0L
    private var playCandidates: List<String> = emptyList()
    private var playCandidateIndex: Int = 0


    private var okHttpDataSourceFactory: OkHttpDataSource.Factory? = null
    private val okLongPress = TvLongPressController()

    private var maxPlaybackAttempts: Int = 4
    private var audioRecoveryAttempt: Int = 0
    private var audioSelectionAppliedToUrl: String? = null
    private var currentOriginalUrl: String = ""
    private var autoAudioLanguage: Boolean = true
    private var preferredAudioLanguages: List<String> = listOf("hr", "en", "bs", "sr", "de")
    private var liveTitles: Array<String> = emptyArray()
    private var liveLogos: Array<String?> = emptyArray()
    // EPG cache
    internal val epgCache = HashMap<Long, List<EpgListing>>()
    private var epgJob: Job? = null
    private var guideEpgJob: Job? = null
    private var guideEpgToken: Long = 0L
    internal var epgOffsetMinutes: Int = 0

    internal var activeProgramStatus: String = ""

    // ---- Numeric zapping ----
    private val digitZapHandler = Handler(Looper.getMainLooper())
    private var digitZapBuffer: String = ""
    private val digitZapRunnable = Runnable { commitDigitZap() }

    private val hideZapRunnable = Runnable { hideZapOverlay() }

    /**
     * Reposts itself every DVR_UI_REFRESH_MS, so the indicator refreshes about once a second, and
     * stops on its own once the activity is finishing or destroyed. It shares digitZapHandler with
     * the zap runnables.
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
    private var recordingPlaybackId: String? = null

    // ---- Timeshift (pause/rewind/forward) ----
    private var timeshiftActive: Boolean = false
    private var externalLiveBufferUrl: String? = null
    private var pendingTimeshiftAction: TimeshiftAction? = null

    private enum class TimeshiftAction { PAUSE_RESUME, REWIND, FORWARD }

    // ---- Auto recovery ----
    private var playbackErrorDialogVisible: Boolean = false
    private var playbackRecoveryAttempts: Int = 0
    private var catchupRecoveryAttempts: Int = 0

    private var suppressConfirmUp: Boolean = false
    private var reloadLiveAfterChild: Boolean = false

    /**
     * show() comes before styling because AlertDialog builds its content and button views only
     * when it is first shown.
     */
    private fun AlertDialog.Builder.showWithAppearance(): AlertDialog =
        create().apply {
            show()
            AppearanceRuntime.styleDialog(this)
        }


    /**
     * Player setup waits until stored preferences and the playback HTTP client are ready;
     * completeInitialization runs at most once, from the coroutine below.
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
        // Guide rows are redrawn in place without change animations.
        b.rvGuideEpg.itemAnimator = null


        configureControllerForTv()

        // Tied to the activity lifecycle, so destroying the activity cancels this setup before
        // completeInitialization runs.
        lifecycleScope.launch {
            val liveBufferProfile = try {
                AppPrefs.liveBufferProfileFlow(this@TvPlayerActivity).first()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                Log.w("TvIptvPlayer", "Live buffer preference could not be read; using stable profile", error)
                "stable"
            }
            val storedDvrEnabled = try {
                AppPrefs.dvrEnabledFlow(this@TvPlayerActivity).first()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                Log.w("TvIptvPlayer", "DVR preference could not be read; keeping DVR available", error)
                true
            }

            val playbackHttpClient: OkHttpClient = try {
                // Building the client may block, so it runs off the main thread.
                withContext(Dispatchers.IO) {
                    playbackClient(this@TvPlayerActivity)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                Log.e("TvIptvPlayer", "Playback network initialization failed", error)
                toast(uiText(R.string.runtime_player_network_could_not_be_started_on_5aa5b8b8))
                finish()
                return@launch
            }

            // The suspending steps above may outlast the activity; initializing a finishing or
            // destroyed one would start a player nobody releases.
            if (isFinishing || isDestroyed) return@launch
            completeInitialization(liveBufferProfile, playbackHttpClient, storedDvrEnabled)
        }
    }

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
        /**
         * HTTP 401, 403 and 410 responses are grouped here as provider-link errors.
         */
        private val PROVIDER_LINK_HTTP_CODES = setOf(401, 403, 410)
        private const val PROVIDER_HANDOFF_SETTLE_MS = 700L
        private const val MULTIVIEW_RETURN_SETTLE_MS = 1000L
        private const val DVR_UI_REFRESH_MS = 1_000L
        /**
         * Long arithmetic keeps the product from overflowing Int: 365 × 24 × 60 × 60 × 1000 =
         * 31,536,000,000 ms, about 14 times Int.MAX_VALUE.
         */
        private const val MAX_CUSTOM_SCHEDULE_AHEAD_MS = 365L * 24L * 60L * 60L * 1000L

        const val EXTRA_CONTENT_KEY = "extra_content_key"
        const val EXTRA_CONTENT_ID = "extra_content_id"
        private const val MAX_PROVIDER_RECOVERIES = 2
        private const val MAX_CATCHUP_RECOVERIES = 3
        private const val RECOVERY_RESET_AFTER_MS = 10_000L
    }
}
