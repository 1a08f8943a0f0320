package com.example.tviptv.ui.screens

import androidx.appcompat.app.AlertDialog
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.ui.appearance.AppearanceRuntime
import com.example.tviptv.xtream.EpgListing
import kotlinx.coroutines.Job

class TvFragment : BaseTwoPaneFragment() {

    /**
     * show() runs first, so styleDialog gets the dialog already on screen. The function returns
     * that same dialog.
     */
    private fun showWithAppearance(builder: AlertDialog.Builder) =
        builder.show().also { AppearanceRuntime.styleDialog(it) }

    companion object {
        private const val FOCUS_SCOPE = "tv_guide"
        private const val MAX_EPG_PREFETCH = 24
        private const val EPG_PREFETCH_CONCURRENCY = 3
        /**
         * 30,000 ms, which is thirty seconds.
         */
        private const val EPG_EMPTY_RETRY_MS = 30_000L
        /**
         * 10 * 60_000 ms is 600,000 ms, which is ten minutes.
         */
        private const val EPG_NETWORK_REFRESH_MS = 10 * 60_000L
    }

    private val leftAdapter = CategoryAdapter(
        onClick = ::onLeftSelected,
        onKey = { _, keyCode, event -> onLeftCategoryKey(keyCode, event) },
        onFocused = { rememberCategoryFocus(it) },
        textSizeSp = 22f,
        itemHeightDp = 58,
    )
    private val rightAdapter = TvChannelAdapter(
        onClick = ::onRightClick,
        onLongClick = ::onRightLongClick,
        onFocused = ::onRightFocus,
        onKey = ::onChannelKey,
        showEpg = true,
    )

    private var currentQuery: String = ""

    private var leftItems: List<LeftPaneItem> = emptyList()
    internal var currentLeft: LeftPaneItem? = null

    internal var channelsAll: List<LibraryItem> = emptyList()
    internal var visibleChannels: List<LibraryItem> = emptyList()

    // Id of the last focused channel.
    internal var lastFocusedChannelId: Long? = null

    private var returningFromPlayer: Boolean = false

    private var mappingStreamIdPending: Long? = null

    private var compact: Boolean = false
    private var guideMode: Boolean = false
    internal var verticalDetailMode: Boolean = false

    private var focusJob: Job? = null

    // Cached EPG text per channel id.
    internal val epgTextById = HashMap<Long, String>()
    private var epgLoadJob: Job? = null
    private var categoryLoadToken: Long = 0L
    /**
     * These maps and the in-flight set are all keyed by channel id.
     */
    internal val epgListingsById = HashMap<Long, List<EpgListing>>()
    internal val epgAttemptAtById = HashMap<Long, Long>()
    private val epgInFlightIds = hashSetOf<Long>()
    internal var lastEpgNetworkRefreshAtMs: Long = 0L

    private var epgTickerJob: Job? = null

    internal var showEpg: Boolean = true
    private var showLogo: Boolean = true
    private var fontScale: Int = 0
    internal var epgShiftMinutes: Int = 0

}
