package com.example.tviptv.ui

import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.databinding.ActivityTvPlayerBinding
import com.example.tviptv.localization.uiText
import com.example.tviptv.ui.util.EpgProgramDialog
import com.example.tviptv.ui.util.EpgTimeOffsetDialog
import com.example.tviptv.xtream.EpgListing
import com.example.tviptv.xtream.EpgTimeFormatter
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class TvPlayerActivity : ResponsiveTvActivity() {

    private lateinit var b: ActivityTvPlayerBinding
    private var player: ExoPlayer? = null

    private var currentOriginalUrl: String = ""
    private var playbackErrorDialogVisible = false
    private var catchupRequest: CatchupRequest? = null

    private var guideIndex = 0
    private var liveIndex = 0
    private var epgOffsetMinutes = 0

    private var liveIds = LongArray(0)
    private var liveTitles = emptyArray<String>()
    private val epgCache = hashMapOf<Long, List<EpgListing>>()
    private var epgJob: Job? = null

    private var activeProgramStatus: String? = null

    companion object

    private fun showPlaybackError(message: String) {
        // The flag stops a second error dialog from stacking. Every button and cancel path clears
        // it.
        if (playbackErrorDialogVisible || isFinishing || isDestroyed) return
        playbackErrorDialogVisible = true

        showWithAppearance(
            AlertDialog.Builder(this)
                .setTitle(uiText(R.string.runtime_channel_unavailable_72fec1df))
                .setMessage(uiText(R.string.runtime_value_n_ntry_this_channel_again_or_ee5e3b89, message))
                .setPositiveButton(uiText(R.string.runtime_try_again_042c862e)) { _, _ ->
                    playbackErrorDialogVisible = false
                    // A catch-up request takes priority over the live URL, so retrying replays the
                    // same archived window.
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
        )
    }

    private fun refreshEpg(streamId: Long, channelName: String) {
        // Cancelling the previous fetch keeps a slower, older request from overwriting the status
        // and guide after the channel has changed.
        epgJob?.cancel()
        epgJob = lifecycleScope.launch {
            val creds = AppPrefs.credsFlow(this@TvPlayerActivity).first() ?: return@launch
            val repo = ServiceLocator.getUnifiedEpgRepository(this@TvPlayerActivity, creds)

            // A failed fetch becomes an empty list and is still cached, so the overlay falls back
            // to the live TV label instead of failing.
            val listings = runCatching { repo.listings(streamId, channelName, 48) }.getOrDefault(emptyList())
            // The offset is re-read on every refresh, so a change made in the offset dialog
            // applies to the next formatting without restarting.
            epgOffsetMinutes = AppPrefs.epgTimeShiftMinutesFlow(this@TvPlayerActivity).first().toInt()
            epgCache[streamId] = listings

            val state = EpgTimeFormatter.selectNowNext(listings, epgOffsetMinutes)
            val nowLabel = uiText(R.string.runtime_now)

            // The prefixed label is stripped back to the bare programme text. A blank or "-"
            // result, or no current programme, shows the live TV label instead.
            activeProgramStatus = state.now?.let {
                EpgTimeFormatter.formatPrefixed(nowLabel, it, epgOffsetMinutes,
                    noTitleText = uiText(R.string.runtime_no_title_parentheses)).removePrefix("$nowLabel:").trim().takeIf { s -> s.isNotBlank() && s != "-" } ?: uiText(R.string.runtime_live_tv)
            } ?: uiText(R.string.runtime_live_tv)

            // Eğer o kanal ekranda seçiliyse EPG panelini güncelle
            if (overlayVisible() && liveIds.getOrNull(guideIndex) == streamId) {
                bindGuideEpg(listings)
            }

            // The status text is replaced only once playback is ready, so a loading or error
            // message stays until then.
            if (b.zapOverlay.visibility == View.VISIBLE && player?.playbackState == Player.STATE_READY) {
                b.zapStatus.text = currentProgramStatus()
            }
        }
    }

    /**
     * By default this uses the channel highlighted in the guide when the overlay is open,
     * otherwise the channel that is playing.
     */
    private fun openEpgDialog(index: Int = if (overlayVisible()) guideIndex else liveIndex) {
        val id = liveIds.getOrNull(index) ?: return
        lifecycleScope.launch {
            val creds = AppPrefs.credsFlow(this@TvPlayerActivity).first() ?: return@launch
            val repo = ServiceLocator.getUnifiedEpgRepository(this@TvPlayerActivity, creds)
            val channelTitle = liveTitles.getOrNull(index) ?: uiText(R.string.runtime_channel)
            // An empty cached list counts as a miss, so a channel whose earlier fetch failed or
            // returned nothing is fetched again.
            val listings = epgCache[id]?.takeIf { it.isNotEmpty() }
                ?: runCatching { repo.listings(id, channelTitle, 48) }.getOrDefault(emptyList())
            epgOffsetMinutes = AppPrefs.epgTimeShiftMinutesFlow(this@TvPlayerActivity).first().toInt()
            epgCache[id] = listings
            EpgProgramDialog.show(this@TvPlayerActivity, liveTitles.getOrNull(index) ?: uiText(R.string.runtime_epg_4b3bb766), listings, epgOffsetMinutes, { item ->
                handleProgramSelection(id, liveTitles.getOrNull(index) ?: uiText(R.string.runtime_channel), item)
            }, this@TvPlayerActivity::showEpgTimeOffsetDialog)
        }
    }

    private fun showEpgTimeOffsetDialog() {
        lifecycleScope.launch {
            epgOffsetMinutes = AppPrefs.epgTimeShiftMinutesFlow(this@TvPlayerActivity).first().toInt()
            EpgTimeOffsetDialog.show(this@TvPlayerActivity, epgOffsetMinutes) { offset ->
                lifecycleScope.launch {
                    applyEpgTimeOffset(offset.toInt())
                }
            }
        }
    }
}
