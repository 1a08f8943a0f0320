package com.example.tviptv.ui.screens

import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import com.example.tviptv.R
import com.example.tviptv.faza3.Faza3Kind
import com.example.tviptv.faza3.Faza3UserLists
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.localization.uiText
import com.example.tviptv.profiles.PinGate
import com.example.tviptv.profiles.ProfilesStore
import com.example.tviptv.ui.HomeActivity
import com.example.tviptv.ui.navigation.RemoteKey
import com.example.tviptv.ui.navigation.TvGuideNavigationPolicy
import com.example.tviptv.util.RenameStore
import com.example.tviptv.util.TvFocusMemory
import java.util.Locale

/** Live TV screen: categories on the left, channels on the right. */
class TvFragment : BaseTwoPaneFragment() {

    val epgTextById = HashMap<Long, String>()

    // UI
    private lateinit var rightAdapter: TvChannelAdapter
    private lateinit var leftAdapter: CategoryAdapter

    private var guideMode = false
    var verticalDetailMode = false

    private lateinit var leftItems: List<LeftPaneItem>
    var currentLeft: LeftPaneItem? = null

    // Channels (for current left)
    lateinit var channelsAll: List<LibraryItem>
    lateinit var visibleChannels: List<LibraryItem>
    private lateinit var currentQuery: String
    var showEpg: Boolean = false

    private fun rememberCategoryFocus(item: LeftPaneItem) {
        val ctx = context ?: return
        val prev = TvFocusMemory.read(ctx, "tv_guide")
        // The channel key is kept only when returning to the same category, so another category
        // restores by saved position alone.
        val restoredKey = if (prev.sectionId == item.id) prev.itemKey else ""
        TvFocusMemory.save(ctx, "tv_guide", item.id, restoredKey, prev.position)
    }

    private fun restoreChannelFocus() {
        val snapshot = TvFocusMemory.read(requireContext(), "tv_guide")
        val index = visibleChannels.indexOfFirst { it.key == snapshot.itemKey }
        // A missing saved key falls back to the saved position, clamped to the list: position 12
        // in a five-item list becomes 4. Callers must ensure the list is non-empty, because
        // lastIndex is then -1 and coerceIn throws.
        val target = (if (index < 0) snapshot.position else index).coerceIn(0, visibleChannels.lastIndex)
        (binding.rvRight.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(target, dp(48))

        // The row may not be attached yet right after scrolling, so focus is retried a few times.
        fun focusAttached() {
            binding.rvRight.findViewHolderForAdapterPosition(target)?.itemView?.requestFocus()
        }
        binding.rvRight.post { focusAttached() }
        binding.rvRight.postDelayed({ focusAttached() }, 100L)
        binding.rvRight.postDelayed({ focusAttached() }, 220L)
    }

    private fun recreateViewContent() {
        activity?.recreate()
    }

    private suspend fun unlockCategoryIfNeeded(type: ProfilesStore.LockedType, categoryId: Long): Boolean {
        val profile = ProfilesStore.activeProfile(requireContext())
        // A null or blank hash counts as no PIN, so a locked category cannot be unlocked until one
        // is set.
        val pinHash = profile.pinHash?.trim() ?: ""
        if (pinHash.isBlank()) {
            toast(uiText(R.string.runtime_category_locked_set_a_pin_in_settings_bc37642a))
            return false
        }
        val entered = PinGate.prompt(
            requireActivity(),
            uiText(R.string.runtime_enter_pin),
            uiText(R.string.runtime_profile_value, profile.name)
        ) ?: return false
        if (ProfilesStore.verifyPin(profile.id, entered, pinHash)) {
            ProfilesStore.markUnlocked(type, categoryId)
            toast(uiText(R.string.runtime_unlocked_b3da7025))
            return true
        }
        toast(uiText(R.string.runtime_wrong_pin_fb524178))
        return false
    }

    private fun enterGuideMode() {
        guideMode = true
        showHero(null)
        (activity as? HomeActivity)?.setMainMenuCollapsed(true, false)
        binding.tvCategoryShell.visibility = View.VISIBLE
        binding.rvLeft.visibility = View.VISIBLE
        leftAdapter.setActive(currentLeft?.id)
        binding.etSearch.hint = currentLeft?.title?.let { uiText(R.string.runtime_search_in_value, it) }
            ?: uiText(R.string.runtime_search_channels)
        setChannelListFullWidth()
    }

    private fun exitGuideMode(focusCategories: Boolean = true) {
        guideMode = false
        (activity as? HomeActivity)?.setMainMenuCollapsed(true, false)
        binding.tvCategoryShell.visibility = View.VISIBLE
        binding.rvLeft.visibility = View.VISIBLE
        leftAdapter.setActive(currentLeft?.id)
        binding.etSearch.hint = uiText(R.string.runtime_search_bce06414)
        setChannelListFullWidth()
        if (focusCategories) {
            // Posted so that focus is requested after the visibility changes take effect.
            binding.rvLeft.post { binding.rvLeft.requestFocus() }
        }
    }

    private fun onLeftCategoryKey(keyCode: Int, event: KeyEvent): Boolean {
        // Only key-down is handled, so key-up events pass through unconsumed.
        if (event.action != KeyEvent.ACTION_DOWN) return false
        return when {
            RemoteKey.isLeft(keyCode) ->
                (activity as? HomeActivity)?.revealMainMenuForDirectionalKey(keyCode) == true
            RemoteKey.isRight(keyCode) && guideMode ->
                handleGuideAction(
                    TvGuideNavigationPolicy.horizontalAction(
                        TvGuideNavigationPolicy.Zone.CATEGORIES,
                        TvGuideNavigationPolicy.Direction.RIGHT,
                        visibleChannels.isNotEmpty()
                    )
                )
            else -> false
        }
    }

    private fun revealMainMenuFromCategories() {
        if (guideMode) {
            leaveGuideForMainMenu()
            return
        }
        (activity as? HomeActivity)?.revealMainMenu()
    }

    private fun leaveGuideForMainMenu() {
        (activity as? HomeActivity)?.revealMainMenu()
    }

    private fun focusCurrentCategory() {
        focusLeftCategory(currentLeft?.id ?: "")
    }

    private fun handleGuideAction(action: TvGuideNavigationPolicy.Action): Boolean = when (action) {
        TvGuideNavigationPolicy.Action.REVEAL_MAIN_MENU -> {
            revealMainMenuFromCategories()
            true
        }
        TvGuideNavigationPolicy.Action.FOCUS_CATEGORIES -> {
            focusCurrentCategory()
            true
        }
        TvGuideNavigationPolicy.Action.FOCUS_CHANNELS -> {
            // Returning false leaves the key unhandled, so focus does not move to an empty list.
            if (visibleChannels.isEmpty()) {
                false
            } else {
                restoreChannelFocus()
                true
            }
        }
        TvGuideNavigationPolicy.Action.STAY -> false
    }

    private fun focusLeftCategory(preferredId: String) {
        if (leftItems.isEmpty()) return
        // An id with no match falls back to the first category.
        val index = leftItems.indexOfFirst { it.id == preferredId }.takeIf { it >= 0 } ?: 0
        // The scroll runs in one post and the holder lookup in a second, so the row has had a
        // layout pass before focus is requested.
        binding.rvLeft.post {
            binding.rvLeft.scrollToPosition(index)
            binding.rvLeft.post {
                val holder = binding.rvLeft.findViewHolderForAdapterPosition(index)
                if (holder != null) {
                    holder.itemView.requestFocus()
                } else {
                    binding.rvLeft.requestFocus()
                }
            }
        }
    }

    private fun setChannelListFullWidth() {
        // Vertical detail mode keeps its own layout.
        if (verticalDetailMode) return
        val params = binding.contentListFrame.layoutParams as? LinearLayout.LayoutParams ?: return
        // Zero width with weight 1 makes the list fill the space left in the row.
        params.width = 0
        params.weight = 1f
        binding.contentListFrame.layoutParams = params
    }

    /**
     * Filters the channels of the current category by the search query and
     * refreshes the list header and rows, without rebuilding the left pane.
     */
    fun applyFilter() {
        val ctx = requireContext()
        // Locale.ROOT keeps case folding independent of the device locale.
        val q = currentQuery.lowercase(Locale.ROOT)
        // The hidden built-in category shows hidden channels and keeps their incoming order
        // instead of sorting.
        val isHiddenBuiltIn = (currentLeft?.id == "builtin:hidden")
        var list = channelsAll
            .asSequence()
            .filter { item -> isHiddenBuiltIn || !Faza3UserLists.isHidden(ctx, Faza3Kind.TV, item.id) }
            .filter { q.isBlank() || RenameStore.matches(ctx, it, q) }
            .toList()
        if (!isHiddenBuiltIn) {
            // Favorites come first, and each group is ordered by display name.
            list = list.sortedWith(
                compareByDescending<LibraryItem> { Faza3UserLists.isFavorite(ctx, Faza3Kind.TV, it.id) }
                    .thenBy { it.displayName }
            )
        }
        visibleChannels = list

        val headerTitle = currentLeft?.title
            ?.removePrefix("\uD83D\uDD12 ")
            ?: uiText(R.string.runtime_channels_label)
        val noun = uiText(
            if (visibleChannels.size == 1) R.string.runtime_channel_lowercase else R.string.runtime_channels_lowercase
        )
        binding.tvChannelListHeader.text =
            uiText(R.string.runtime_value_value_value_3e120b34, headerTitle, visibleChannels.size, noun)
        submitVisibleRows()
        if (showEpg) {
            startEpgTicker()
            prefetchEpgForVisible(visibleChannels)
        }
    }

    fun submitVisibleRows() {
        val rows = ArrayList<ChannelRowItem>(visibleChannels.size)
        for (i in visibleChannels.indices) {
            val item = visibleChannels[i]
            rows += ChannelRowItem(
                item,
                if (showEpg) epgTextById[item.id] else null,
                (i + 1)
            )
        }
        rightAdapter.submit(rows) {
            // Runs after the adapter applies the rows, so focus recovery sees the new list.
            recoverChannelFocusIfNeeded()
        }
    }

    // Channels listed in `order` come first, in that order; the rest keep their original order.
    private fun applyChannelOrder(channels: List<LibraryItem>, order: List<Long>): List<LibraryItem> {
        if (channels.isEmpty() || order.isEmpty()) return channels
        val byId = channels.associateBy { it.id }
        val seen = HashSet<Long>(channels.size)
        val out = ArrayList<LibraryItem>(channels.size)

        for (id in order) {
            val item = byId[id] ?: continue
            out.add(item)
            seen.add(id)
        }
        for (item in channels) {
            if (item.id !in seen) out.add(item)
        }
        return out
    }

}
