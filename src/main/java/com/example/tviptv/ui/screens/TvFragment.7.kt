package com.example.tviptv.ui.screens

import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.databinding.FragmentTwoPaneBinding
import com.example.tviptv.localization.uiText
import com.example.tviptv.ui.HomeActivity
import com.example.tviptv.xtream.EpgListing
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class TvFragment : BaseTwoPaneFragment() {

    companion object {
        private const val TAG = "TvFragment"
        private const val EPG_RETRY_MS = 30_000L
    }

    val epgTextById = HashMap<Long, String>()
    val epgListingsById = HashMap<Long, List<EpgListing>>()
    val epgAttemptAtById = HashMap<Long, Long>()
    private val epgInFlightIds = HashSet<Long>()

    var lastFocusedChannelId: Long? = null
    var verticalDetailMode: Boolean = false
    private var guideMode: Boolean = false

    suspend fun loadEpgForChannel(id: Long, updateRows: Boolean = true) {
        val appContext = context ?: return
        // add() returns false when a load for this id is already running, so concurrent calls do
        // no duplicate work; the finally block frees the id on every exit path.
        if (id <= 0L || !epgInFlightIds.add(id)) return
        try {
            val creds = AppPrefs.credsFlow(appContext).first() ?: return
            val repo = ServiceLocator.getUnifiedEpgRepository(appContext, creds)
            val channelName = visibleChannels.firstOrNull { it.id == id }?.title
                ?: channelsAll.firstOrNull { it.id == id }?.title
                ?: uiText(R.string.runtime_channel)
            val listings = try {
                repo.listings(id, channelName, 8)
            } catch (ce: CancellationException) {
                throw ce
            } catch (t: Throwable) {
                Log.w(TAG, "EPG load failed for stream $id (${t.javaClass.simpleName})")
                emptyList()
            }
            // The attempt time is stored even when the load failed, so shouldLoadEpg waits
            // EPG_RETRY_MS before trying that channel again.
            epgAttemptAtById[id] = System.currentTimeMillis()
            epgListingsById[id] = listings
            epgTextById[id] = localizedEpgRowLine(listings)

            if (verticalDetailMode && lastFocusedChannelId == id) {
                visibleChannels.firstOrNull { it.id == id }?.let { channel ->
                    showVerticalTvDetails(channel)
                }
            }

            if (updateRows && visibleChannels.any { it.id == id }) {
                submitVisibleRows()
            }
        } finally {
            epgInFlightIds.remove(id)
        }
    }

    fun shouldLoadEpg(id: Long, now: Long = System.currentTimeMillis()): Boolean {
        if (id <= 0L || id in epgInFlightIds) return false
        // Channels with non-empty listings are never reloaded by this check.
        if (epgListingsById[id]?.isNotEmpty() == true) return false
        val lastAttempt = epgAttemptAtById[id] ?: return true
        val elapsed = now - lastAttempt
        // Retries once 30 s have passed, or if the clock went backwards: last=100_000 gives false
        // at now=115_000, true at 130_000 and true at 90_000.
        return elapsed !in 0 until EPG_RETRY_MS
    }

    private fun recoverChannelFocusIfNeeded() {
        val b = _binding ?: return
        val home = activity as? HomeActivity ?: return
        if (!guideMode || !home.isMainMenuCollapsed() || !b.root.hasWindowFocus()) return
        if (b.rvLeft.hasFocus() || b.rvRight.hasFocusedChild()) return
        val preferredId = lastFocusedChannelId ?: return
        val preferredIndex = rightAdapter.currentList.indexOfFirst { it.channel.id == preferredId }
        if (preferredIndex < 0) return
        b.rvRight.post { requestChannelFocus(b, home, preferredIndex, attemptsLeft = 2) }
    }

    private fun androidx.recyclerview.widget.RecyclerView.hasFocusedChild(): Boolean {
        return findFocus()?.let { view ->
            findContainingViewHolder(view)?.let { holder -> holder.bindingAdapterPosition != RecyclerView.NO_POSITION }
        } == true
    }

    private fun requestChannelFocus(
        b: FragmentTwoPaneBinding,
        home: HomeActivity,
        index: Int,
        attemptsLeft: Int
    ) {
        // The view may have been recreated between posts; a stale binding ends the retry chain.
        if (_binding !== b || !guideMode || !home.isMainMenuCollapsed() || !b.root.hasWindowFocus()) return
        if (b.rvLeft.hasFocus() || b.rvRight.hasFocusedChild()) return
        val lm = b.rvRight.layoutManager as? LinearLayoutManager ?: return
        val target = b.rvRight.findViewHolderForAdapterPosition(index)?.itemView
        if (target?.requestFocus() == true) return
        // The row is not laid out yet, so scroll it into place and retry; attemptsLeft=2 gives at
        // most three tries, 32 ms apart.
        lm.scrollToPositionWithOffset(index, dp(48))
        if (attemptsLeft > 0) {
            b.rvRight.postDelayed({ requestChannelFocus(b, home, index, attemptsLeft - 1) }, 32L)
        }
    }

    private var epgTickerJob: Job? = null

    private fun startEpgTicker() {
        // Prevents a second ticker from running alongside the first.
        if (epgTickerJob?.isActive == true) return
        epgTickerJob = viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (true) {
                    // Ends only this STARTED pass; the block runs again on the next start.
                    val b = _binding ?: return@repeatOnLifecycle
                    refreshEpgProgress(b)
                    delay(15_000L)
                }
            }
        }
    }

    private fun onRightClick(idx: Int) {
        openFullscreen(idx)
    }
}
