package com.example.tviptv.ui.screens

import android.view.View
import android.view.ViewGroup
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.lifecycleScope
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.ui.HomeActivity
import com.example.tviptv.ui.appearance.AppearanceStore
import com.example.tviptv.xtream.EpgListing
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class TvFragment : BaseTwoPaneFragment() {

    private var epgLoadJob: Job? = null
    private var epgTickerJob: Job? = null
    private var focusJob: Job? = null
    private var mappingStreamIdPending: Long? = null
    private var returningFromPlayer: Boolean = false
    internal var visibleChannels: List<LibraryItem> = emptyList()
    internal val epgTextById: HashMap<Long, String> = HashMap()
    internal val epgListingsById: HashMap<Long, List<EpgListing>> = HashMap()
    internal val epgAttemptAtById: HashMap<Long, Long> = HashMap()
    internal var showEpg: Boolean = false

    override fun onStart() {
        super.onStart()
        // onStop cancels any running EPG load, so visible channels are fetched again on return.
        if (showEpg && visibleChannels.isNotEmpty()) prefetchEpgForVisible(visibleChannels)
    }

    /**
     * The ticker survives a stop and is cancelled only in onDestroyView.
     */
    override fun onStop() {
        focusJob?.cancel()
        epgLoadJob?.cancel()
        super.onStop()
    }

    override fun onDestroyView() {
        focusJob?.cancel()
        epgLoadJob?.cancel()
        epgTickerJob?.cancel()
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Dropping all three cached entries for this channel means the reload below starts with no
        // stored text, listings or earlier attempt for it.
        mappingStreamIdPending?.let { channelId ->
            mappingStreamIdPending = null
            epgListingsById.remove(channelId)
            epgTextById.remove(channelId)
            epgAttemptAtById.remove(channelId)
            // viewLifecycleOwner throws when no view exists, so the view is checked first.
            if (view != null && showEpg) viewLifecycleOwner.lifecycleScope.launch { loadEpgForChannel(channelId) }
        }
        if (returningFromPlayer) {
            returningFromPlayer = false
            val savedBinding = _binding
            val savedHost = activity as? HomeActivity
            if (savedBinding != null && savedHost?.isMainMenuCollapsed() == true && visibleChannels.isNotEmpty()) {
                // Restore focus a little later, only if the view and collapsed menu are still the same.
                savedBinding.rvRight.postDelayed({
                    if (_binding === savedBinding && savedHost.isMainMenuCollapsed()) restoreChannelFocus()
                }, 80L)
            }
        }
    }

    private var currentQuery: String? = null

    override fun onSearchChanged(query: String) {
        currentQuery = query.trim()
        applyFilter()
    }

    private fun configureTvGuideUi() {
        val profile = AppearanceStore.currentNow(requireContext())
        binding.tvCategoryShell.updateLayoutParams<ViewGroup.LayoutParams> {
            // The exact XML design always uses a fixed 400dp category width, ignoring the profile
            // value.
            width = dp(if (profile.usesExactXmlDesign()) 400 else profile.tvCategoryWidthDp)
        }
        binding.tvChannelListHeader.visibility = View.VISIBLE
        binding.rvRight.setPadding(0, dp(44), 0, 0)
    }
}
