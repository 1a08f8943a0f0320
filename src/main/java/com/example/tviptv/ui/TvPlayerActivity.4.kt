package com.example.tviptv.ui

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.databinding.ActivityTvPlayerBinding
import com.example.tviptv.localization.uiText
import com.example.tviptv.ui.util.EpgTimeOffsetDialog
import com.example.tviptv.xtream.EpgListing
import com.example.tviptv.xtream.EpgTimeFormatter
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class TvPlayerActivity : ResponsiveTvActivity() {

    companion object

    private lateinit var b: ActivityTvPlayerBinding

    private var epgOffsetMinutes: Int = 0
    private var guideIndex: Int = 0

    private var liveIds: LongArray = LongArray(0)
    private var liveTitles: Array<String> = emptyArray()

    private val epgCache = HashMap<Long, List<EpgListing>>()

    private var guideEpgJob: Job? = null
    private var guideEpgToken: Long = 0L

    private val guideEpgAdapter = TvEpgProgramAdapter()

    // Program guide: shows the channel and EPG labels, loads the listings for the
    // selected channel in the background, and binds them to the guide views.
    private fun showGuideForChannel(index: Int, forceRefresh: Boolean) {
        if (!overlayVisible()) return
        if (index < 0 || index >= liveIds.size) return
        guideIndex = index

        val channelId = liveIds[index]
        val channelTitle = liveTitles.getOrNull(index) ?: uiText(this, R.string.runtime_channel)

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
        // An empty cached list counts as a miss, so a channel that returned nothing or failed is
        // fetched again next time.
        if (!cached.isNullOrEmpty() && !forceRefresh) {
            bindGuideEpg(cached)
            return
        }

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
            // Short debounce: rapid channel switching cancels this job here, before any repository
            // call is made.
            delay(120)
            // Without stored credentials the job ends and the loading text stays.
            val creds = AppPrefs.credsFlow(this@TvPlayerActivity).first() ?: return@launch
            val unifiedRepo = ServiceLocator.getUnifiedEpgRepository(this@TvPlayerActivity, creds)
            val listings = runCatching {
                unifiedRepo.listings(channelId, channelTitle, 48)
            }.getOrDefault(emptyList())
            // A newer call has bumped the token, so this result is stale and must not overwrite
            // the guide for a later channel.
            if (token != guideEpgToken) return@launch
            // The overlay may have closed or moved to another channel during the fetch; guideIndex
            // then no longer matches this request.
            if (!overlayVisible() || guideIndex != index) return@launch
            // Re-read the offset so the listings are bound with the current preference, not the
            // value from when the request started.
            epgOffsetMinutes = AppPrefs.epgTimeShiftMinutesFlow(this@TvPlayerActivity).first()
            epgCache[channelId] = listings
            bindGuideEpg(listings)
        }
    }

    private fun bindGuideEpg(listings: List<EpgListing>) {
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
        // The first listing in list order that is neither now nor next.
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
        b.tvGuideEmpty.text = if (listings.isEmpty()) {
            uiText(this, R.string.runtime_no_epg_data_for_channel)
        } else {
            ""
        }
        b.tvGuideEmpty.visibility = if (listings.isEmpty()) View.VISIBLE else View.GONE
        b.rvGuideEpg.scrollToPosition(0)
    }

}
