package com.example.tviptv.ui.screens

import android.view.KeyEvent
import android.widget.ImageView
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import coil.load
import com.example.tviptv.R
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.localization.uiText
import com.example.tviptv.ui.appearance.AppearanceStore
import com.example.tviptv.ui.navigation.RemoteKey
import com.example.tviptv.ui.navigation.TvGuideNavigationPolicy
import com.example.tviptv.util.RenameStore
import com.example.tviptv.util.TvFocusMemory
import com.example.tviptv.xtream.EpgListing
import com.example.tviptv.xtream.EpgTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class TvFragment : BaseTwoPaneFragment() {

    internal lateinit var visibleChannels: List<LibraryItem>

    internal var currentLeft: LeftPaneItem? = null

    internal val epgListingsById = HashMap<Long, List<EpgListing>>()
    internal var epgShiftMinutes: Int = 0
    private var epgLoadJob: Job? = null
    internal var lastEpgNetworkRefreshAtMs: Long = 0L
    internal var lastFocusedChannelId: Long? = null
    private var guideMode: Boolean = false
    internal var showEpg: Boolean = false
    internal var verticalDetailMode: Boolean = false

    private var focusJob: Job? = null

    private lateinit var rightAdapter: TvChannelAdapter

    private fun onRightFocus(idx: Int) {
        val adapter = rightAdapter
        val item = adapter.getOrNull(idx) ?: return
        // Recorded before any early return, so prefetchEpgForVisible can put this channel first
        // even when EPG is off or its listings are already loaded.
        lastFocusedChannelId = item.channel.id

        if (verticalDetailMode) {
            showVerticalTvDetails(item.channel)
        }
        // Without a left item the position is saved under an empty group id.
        TvFocusMemory.save(requireContext(), "tv_guide", currentLeft?.id.orEmpty(), item.channel.key, idx)

        if (!showEpg) return
        val itemId = item.channel.id
        if (!shouldLoadEpg(itemId)) return
        // Each focus change restarts the 120 ms wait, so only a row held that long loads.
        focusJob?.cancel()
        // Short debounce so fast scrolling doesn't trigger a load per row.
        focusJob = viewLifecycleOwner.lifecycleScope.launch {
            delay(120)
            loadEpgForChannel(itemId)
        }
    }

    internal fun showVerticalTvDetails(channel: LibraryItem) {
        // Null once the view is gone, so a late call does nothing.
        val b = _binding ?: return
        b.detailPanel.isVisible = true
        b.detailNowPanel.isVisible = true
        b.detailTitle.text = RenameStore.displayTitle(requireContext(), channel)
        b.detailMeta.text = buildList {
            add(uiText(R.string.runtime_channel))
            // The lock prefix is stripped so a locked group shows its plain name; a blank name
            // adds no segment.
            currentLeft?.title
                ?.removePrefix("🔒 ")
                ?.takeIf { it.isNotBlank() }
                ?.let { add(it) }
        }.joinToString("  •  ")

        val listings = epgListingsById[channel.id].orEmpty()
        val program = EpgTimeFormatter.selectNowNext(listings, epgShiftMinutes)
        // With nothing airing the next program is shown and labelled as such; with neither, the
        // fallback text fills title and description.
        val epg = program.now ?: program.next
        b.detailNowLabel.text = uiText(if (program.now != null) R.string.runtime_now else R.string.runtime_next)
            .uppercase(Locale.ROOT)
        val nowText = epg?.let {
            EpgTimeFormatter.dialogParts(
                it,
                epgShiftMinutes,
                uiText(R.string.runtime_program),
            )
        }
        b.detailNowTitle.text = nowText?.title?.takeIf { it.isNotBlank() } ?: getString(R.string.appearance_no_program_information)
        b.detailNowTime.text = nowText?.time.orEmpty()
        b.detailDescription.text = nowText?.description?.takeIf { it.isNotBlank() }
            ?: getString(R.string.appearance_no_program_information)
        // Clears the scroll position left by the previous channel.
        b.detailDescriptionScroll.scrollTo(0, 0)

        val poster = channel.posterUrl
        val heroPanel = heroPanelDrawableRes()
        if (poster.isNullOrBlank()) {
            b.detailPoster.setImageResource(R.drawable.ic_delta_brand)
            b.detailBackdrop.setImageResource(heroPanel)
            // The brand icon gets more inset than a real poster.
            b.detailPoster.setPadding(dp(18), dp(18), dp(18), dp(18))
        } else {
            b.detailPoster.setPadding(dp(8), dp(8), dp(8), dp(8))
            b.detailPoster.scaleType = ImageView.ScaleType.FIT_CENTER
            b.detailPoster.load(poster) {
                crossfade(140)
                placeholder(R.drawable.ic_delta_brand)
                error(R.drawable.ic_delta_brand)
            }
            b.detailBackdrop.load(poster) {
                crossfade(170)
                placeholder(heroPanel)
                error(heroPanel)
            }
        }

        b.detailPrimaryAction.text = uiText(R.string.runtime_play)
        b.detailSecondaryAction.text = getString(R.string.appearance_full_epg)
        b.detailPrimaryAction.setOnClickListener {
            // The index is looked up at click time because the list may have changed since the
            // panel was filled; a channel no longer listed does nothing.
            val idx = rightAdapter.currentList.indexOfFirst { it.channel.id == channel.id }
            if (idx >= 0) openFullscreen(idx)
        }
        b.detailSecondaryAction.setOnClickListener { showFullEpgDialog(channel) }
    }

    private fun heroPanelDrawableRes(): Int =
        if (AppearanceStore.currentNow(requireContext()).usesRetroStyle()) {
            R.drawable.retro_crt_panel
        } else {
            R.drawable.delta_current_bg_hero_panel
        }

    private fun onChannelKey(idx: Int, keyCode: Int, event: KeyEvent): Boolean {
        // Only key-down is handled; other actions return false and stay unconsumed.
        if (event.action != KeyEvent.ACTION_DOWN) return false
        if (!guideMode) return false
        return when {
            verticalDetailMode && RemoteKey.isRight(keyCode) -> {
                // The panel is refilled for this row before focus moves into it.
                rightAdapter.getOrNull(idx)?.let { showVerticalTvDetails(it.channel) }
                focusVerticalPrimaryAction()
            }
            RemoteKey.isRight(keyCode) -> handleGuideAction(
                TvGuideNavigationPolicy.horizontalAction(
                    zone = TvGuideNavigationPolicy.Zone.CHANNELS,
                    direction = TvGuideNavigationPolicy.Direction.RIGHT,
                    hasChannels = visibleChannels.isNotEmpty(),
                ),
            )
            RemoteKey.isLeft(keyCode) -> handleGuideAction(
                TvGuideNavigationPolicy.horizontalAction(
                    zone = TvGuideNavigationPolicy.Zone.CHANNELS,
                    direction = TvGuideNavigationPolicy.Direction.LEFT,
                    hasChannels = visibleChannels.isNotEmpty(),
                ),
            )
            RemoteKey.isBack(keyCode) -> handleGuideAction(
                TvGuideNavigationPolicy.backAction(TvGuideNavigationPolicy.Zone.CHANNELS),
            )
            else -> false
        }
    }

    internal fun prefetchEpgForVisible(visible: List<LibraryItem>) {
        if (!showEpg || visible.isEmpty()) return
        val visibleIds = visible.asSequence().map { it.id }.toSet()
        // Used only while the focused channel is still among the visible rows.
        val focusedId = lastFocusedChannelId?.takeIf { it in visibleIds }
        // The focused channel goes first, then the visible rows.
        val candidates = sequence {
            if (focusedId != null) yield(focusedId)
            for (item in visible) yield(item.id)
        }
            .filter { it > 0 }
            .distinct()
            .filter { shouldLoadEpg(it) }
            .take(24)
            .toList()
        // After dropping ids of zero or below, duplicates and channels that need no load, at most
        // 24 remain; with none left no job starts and any running load keeps going.
        if (candidates.isEmpty()) return

        // A newer visible set replaces any load still in progress.
        epgLoadJob?.cancel()
        epgLoadJob = viewLifecycleOwner.lifecycleScope.launch {
            // Stamped when loading starts, not when it finishes.
            lastEpgNetworkRefreshAtMs = System.currentTimeMillis()
            // Load in small batches and refresh the rows after each one.
            candidates.chunked(3).forEach { chunk ->
                if (!isActive) return@launch
                // Up to 3 requests run at once; 24 candidates make 8 batches.
                chunk.map { channelId ->
                    async { loadEpgForChannel(channelId, force = false) }
                }.awaitAll()
                // Rows redraw after every batch so guide data appears progressively; skipped if
                // the job was cancelled mid-batch.
                if (isActive) submitVisibleRows()
            }
        }
    }

}
