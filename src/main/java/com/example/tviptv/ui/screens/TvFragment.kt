/*
 * Drives a two-pane live TV guide, with categories on the left and channel rows on the right, each
 * row showing a now/next EPG line. onViewCreated reads the display preferences, builds the left
 * pane from custom, built-in and provider categories, and selects a remembered category.
 * onLeftSelected loads that entry's channels and tags the load with a token, so only the newest
 * load lands. applyFilter then hides, searches and pin-sorts the channels into visibleChannels,
 * and submitVisibleRows turns them into adapter rows. Focus, batch prefetch, a 15-second ticker
 * and dialogs all read and fill EPG maps keyed by channel id, and shouldLoadEpg gates every fetch.
 * Focus is saved in TvFocusMemory under "tv_guide" and restored after loads, moves and returns
 * from the player.
 */
package com.example.tviptv.ui.screens

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.databinding.FragmentTwoPaneBinding
import com.example.tviptv.db.CatalogType
import com.example.tviptv.epg.EpgReminder
import com.example.tviptv.faza3.ItemKind
import com.example.tviptv.faza3.UserLists
import com.example.tviptv.library.ContentType
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.library.LibraryStore
import com.example.tviptv.library.UsageStatsStore
import com.example.tviptv.localization.uiText
import com.example.tviptv.profiles.ContentLockStore
import com.example.tviptv.profiles.PinGate
import com.example.tviptv.profiles.ProfilesStore
import com.example.tviptv.ui.HomeActivity
import com.example.tviptv.ui.LivePlaybackSessionStore
import com.example.tviptv.ui.TvPlayerActivity
import com.example.tviptv.ui.appearance.AppearanceRuntime
import com.example.tviptv.ui.appearance.AppearanceStore
import com.example.tviptv.ui.appearance.TvDisplayStyle
import com.example.tviptv.ui.epg.EpgMappingActivity
import com.example.tviptv.ui.navigation.RemoteKey
import com.example.tviptv.ui.navigation.TvGuideNavigationPolicy
import com.example.tviptv.ui.tv.TvCustomCategoryStore
import com.example.tviptv.ui.util.DeltaToast
import com.example.tviptv.ui.util.EpgProgramDialog
import com.example.tviptv.ui.util.EpgTimeOffsetDialog
import com.example.tviptv.ui.util.RenameDialog
import com.example.tviptv.util.RenameStore
import com.example.tviptv.util.TvFocusMemory
import com.example.tviptv.xtream.Category
import com.example.tviptv.xtream.EpgListing
import com.example.tviptv.xtream.EpgTimeFormatter
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Live TV screen: categories on the left, channels on the right. */
class TvFragment : BaseTwoPaneFragment() {

    /**
     * Calls show() and applies the app appearance to the dialog it returns, so every dialog built
     * here gets the same styling.
     */
    private fun AlertDialog.Builder.showWithAppearance() =
        show().also { AppearanceRuntime.styleDialog(it) }

    companion object {
        private const val FOCUS_SCOPE = "tv_guide"
        private const val MAX_EPG_PREFETCH = 24
        private const val EPG_PREFETCH_CONCURRENCY = 3
        private const val EPG_EMPTY_RETRY_MS = 30_000L
        /**
         * Ten minutes (10 × 60,000 ms). refreshEpgProgress drops and refetches guide data for the
         * visible channels once this much time has passed since the last prefetch started.
         */
        private const val EPG_NETWORK_REFRESH_MS = 10 * 60_000L
        private const val TAG = "TvFragment"
        /**
         * Cooldown used by shouldLoadEpg. A channel whose last fetch returned no listings is not
         * asked for again within 30 seconds of that attempt.
         */
        private const val EPG_RETRY_MS = 30_000L
    }

    /**
     * Clicking a category selects it and loads its channels. Focusing a row only records it in
     * focus memory, so moving through the list loads nothing. Key events go to onLeftCategoryKey.
     */
    private val leftAdapter = CategoryAdapter(
        onClick = ::onLeftSelected,
        onKey = { _, keyCode, event -> onLeftCategoryKey(keyCode, event) },
        onFocus = { rememberCategoryFocus(it) },
        titleTextSizeSp = 22f,
        rowHeightDp = 58,
    )
    /**
     * Every callback receives a row index into the adapter's current list. Click plays the
     * channel, long click opens the options menu, focus drives EPG loading and details, and keys
     * go through guide navigation.
     */
    private val rightAdapter = TvChannelAdapter(
        onClick = ::onRightClick,
        onLongClick = ::onRightLongClick,
        onFocus = ::onRightFocus,
        onKey = ::onChannelKey,
        showRowEpg = true,
    )

    /**
     * Trimmed search text. applyFilter lowercases it with Locale.ROOT before matching.
     */
    private var currentQuery: String = ""

    /**
     * Built in onViewCreated in a fixed order: custom categories first, then six built-in entries,
     * then provider categories. focusLeftCategory looks up positions in this list.
     */
    private var leftItems: List<LeftPaneItem> = emptyList()
    /**
     * Entry whose channels are currently shown. onLeftSelected sets it before loading and puts the
     * previous value back if the load fails or a PIN is refused.
     */
    internal var currentLeft: LeftPaneItem? = null

    /** All channels, unfiltered. */
    internal var channelsAll: List<LibraryItem> = emptyList()
    /** Channels visible after filtering. */
    internal var visibleChannels: List<LibraryItem> = emptyList()

    // Id of the last focused channel.
    internal var lastFocusedChannelId: Long? = null

    /**
     * Set right after the player activity is started. onResume consumes it once to put focus back
     * on the channel list.
     */
    private var returningFromPlayer: Boolean = false

    /**
     * Channel sent to the EPG mapping screen. On the next onResume its cached guide data is
     * cleared and fetched again, so the new mapping shows.
     */
    private var mappingStreamIdPending: Long? = null

    private var compact: Boolean = false
    /**
     * True while a category's channel list is shown. onChannelKey ignores keys when it is false,
     * and recoverChannelFocusIfNeeded does nothing.
     */
    private var guideMode: Boolean = false
    /**
     * Layout with an extra detail panel for the focused channel. It is decided once in
     * onViewCreated from the appearance profile.
     */
    internal var verticalDetailMode: Boolean = false

    /**
     * Debounced EPG load for the focused row. Each focus change cancels and replaces it, and
     * onStop cancels it.
     */
    private var focusJob: Job? = null

    // Cached EPG text per channel id.
    internal val epgTextById = HashMap<Long, String>()
    /**
     * Batch prefetch job. A new prefetch cancels the running one, so only the latest set of
     * visible channels is fetched.
     */
    private var epgLoadJob: Job? = null
    /**
     * Raised on every selection. A load applies its results only if the token still equals the
     * value it took, so after selecting A (token 1) and then B (token 2), a late result for A is
     * dropped.
     */
    private var categoryLoadToken: Long = 0L
    /**
     * Listings per channel id. A non-empty entry makes shouldLoadEpg refuse further fetches until
     * the entry is removed.
     */
    internal val epgListingsById = HashMap<Long, List<EpgListing>>()
    /**
     * Time of the last completed fetch per channel. shouldLoadEpg uses it for the 30-second
     * cooldown after an empty result.
     */
    internal val epgAttemptAtById = HashMap<Long, Long>()
    /**
     * Ids being fetched right now. loadEpgForChannel adds an id before fetching and removes it in
     * finally, so one channel never has two fetches running at once.
     */
    private val epgInFlightIds = hashSetOf<Long>()
    /**
     * Start time of the last batch prefetch or forced refresh. The ticker measures the ten-minute
     * refresh interval from it.
     */
    internal var lastEpgNetworkRefreshAtMs: Long = 0L

    /**
     * Started by applyFilter through startEpgTicker. Only one runs at a time, and onDestroyView
     * cancels it.
     */
    private var epgTickerJob: Job? = null

    internal var showEpg: Boolean = true
    private var showLogo: Boolean = true
    private var fontScale: Int = 0
    /**
     * Guide time shift in minutes. It is passed to every EpgTimeFormatter call, so the shown times
     * and the now/next choice both move with it.
     */
    internal var epgShiftMinutes: Int = 0

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.tvSectionHeading.text = uiText(this, R.string.runtime_tv_56ab49a5)
        binding.sectionTopBar.visibility = View.GONE
        val ctx = requireContext()
        // The profile is read synchronously here. The preference flows are read later, inside the
        // coroutine.
        val appearance = AppearanceStore.currentNow(ctx)
        // The vertical list style is honoured only when the profile is not the exact XML design.
        // With the exact design both adapters keep the sizes given to their constructors.
        verticalDetailMode = !appearance.usesExactXmlDesign() &&
            appearance.tvDisplayStyle == TvDisplayStyle.VERTICAL_LIST
        configureTvGuideUi()
        if (!appearance.usesExactXmlDesign()) {
            leftAdapter.setDisplayOptions(appearance.tvCategoryTextSp.toFloat(), appearance.tvCategoryRowHeightDp)
            rightAdapter.setAppearanceOptions(
                appearance.tvChannelTextSp,
                appearance.tvChannelRowHeightDp,
                appearance.tvEpgWidthPercent,
            )
        }
        if (verticalDetailMode) {
            configureVerticalWorkspace(
                categoryHeading = getString(R.string.appearance_categories_heading),
                contentHeading = getString(R.string.appearance_channels_heading),
                categoryWidthDp = appearance.tvCategoryWidthDp,
                listWidthDp = appearance.tvListWidthDp,
                detailWidthDp = appearance.tvDetailWidthDp,
            )
            // Artwork height is 28% of the screen height in dp, clamped to 112–196 dp. For
            // example, 1080 px at density 2.0 gives 540 dp, and 540 × 0.28 gives 151 dp. A 720 dp
            // screen gives 201 dp, clamped to 196.
            val screenHeightDp = (resources.displayMetrics.heightPixels / resources.displayMetrics.density).toInt()
            binding.detailArtworkFrame.layoutParams = binding.detailArtworkFrame.layoutParams.apply {
                height = dp((screenHeightDp * 0.28f).toInt().coerceIn(112, 196))
            }
            binding.detailPoster.layoutParams = binding.detailPoster.layoutParams.apply {
                width = dp(138)
                height = dp(96)
            }
            binding.detailPoster.scaleType = ImageView.ScaleType.FIT_CENTER
            // Leaving the detail actions sends focus back to the remembered channel row.
            configureDetailActionNavigation { restoreChannelFocus() }
        }
        (activity as? HomeActivity)?.setMainMenuCollapsed(true, focusMenu = false)
        binding.tvCategoryShell.visibility = View.VISIBLE

        binding.rvLeft.adapter = leftAdapter
        // Key handling on the list view itself. Only key-down events are handled. Left asks the
        // host to reveal the main menu, and up or down moves focus one row through the adapter.
        binding.rvLeft.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when {
                RemoteKey.isLeft(keyCode) ->
                    (activity as? HomeActivity)?.revealMainMenuForDirectionalKey(keyCode) == true
                RemoteKey.isUp(keyCode) -> leftAdapter.moveFocus(binding.rvLeft, -1)
                RemoteKey.isDown(keyCode) -> leftAdapter.moveFocus(binding.rvLeft, +1)
                else -> false
            }
        }

        binding.rvRight.layoutManager = LinearLayoutManager(requireContext())
        binding.rvRight.adapter = rightAdapter
        // Keep guide focus anchored when the rows are laid out again.
        binding.rvRight.setPreserveFocusAfterLayout(true)
        showContentState()
        binding.tvChannelListHeader.text = uiText(this, R.string.runtime_loading_tv_groups_b684ae02)

        // Registered with the view lifecycle, so it goes away with the view. With the menu
        // collapsed, back from the detail panel returns to the channel row, and
        // TvGuideNavigationPolicy picks the action for the focused pane. With the menu open, the
        // callback turns itself off and dispatches back again, so the next handler or the activity
        // default acts. finally turns it back on even if that call throws.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val home = activity as? HomeActivity
                if (home?.isMainMenuCollapsed() == true) {
                    if (verticalDetailMode && binding.detailPanel.findFocus() != null) {
                        restoreChannelFocus()
                    } else {
                        val zone = if (binding.rvRight.findFocus() != null) {
                            TvGuideNavigationPolicy.Zone.CHANNELS
                        } else {
                            TvGuideNavigationPolicy.Zone.CATEGORIES
                        }
                        handleGuideAction(TvGuideNavigationPolicy.backAction(zone))
                    }
                } else {
                    isEnabled = false
                    try {
                        requireActivity().onBackPressedDispatcher.onBackPressed()
                    } finally {
                        isEnabled = true
                    }
                }
            }
        })

        // Every preference is read once with first(), so changes made while this screen is open
        // are not picked up until the view is created again.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                showEpg = AppPrefs.tvShowEpgFlow(ctx).first()
                showLogo = AppPrefs.tvShowLogoFlow(ctx).first()
                compact = AppPrefs.tvCompactFlow(ctx).first()
                fontScale = AppPrefs.tvFontScaleFlow(ctx).first().toInt()
                epgShiftMinutes = AppPrefs.epgTimeShiftMinutesFlow(ctx).first().toInt()
                // Set before any rows are submitted, so the first rows already use these options.
                rightAdapter.setUiOptions(showLogo, showEpg, compact, fontScale)

                val creds = AppPrefs.credsFlow(ctx).first()
                // Without credentials an error state is shown and its retry action does nothing.
                if (creds == null) {
                    showErrorState(uiText(this@TvFragment, R.string.runtime_sign_in_to_load_tv_channels)) {
                    }
                    return@launch
                }
                val repo = ServiceLocator.getCatalogRepository(ctx, creds)
                // runCatching turns a failure to list categories into an error state whose retry
                // recreates the activity.
                val categoriesResult = runCatching { repo.listCategories(CatalogType.LIVE) }
                categoriesResult.exceptionOrNull()?.let { error ->
                    showErrorState(error.message ?: uiText(this@TvFragment, R.string.runtime_tv_categories_could_not_be_loaded_period)) { recreateViewContent() }
                    return@launch
                }
                val cats = categoriesResult.getOrThrow()
                // Prepend user-created custom categories
                val custom = TvCustomCategoryStore.list(ctx)
                    .map { Category(it.id.toString(), "★ ${it.name}") }
                val baseCats = custom + cats
                // The whitelist is a comma-separated list of category ids. Blank entries and
                // unknown ids are dropped. Custom categories come first, then the rest, each group
                // in whitelist order. For example, "5, c ,3", where c is custom, gives c, 5, 3.
                val whitelistRaw = AppPrefs.tvCategoryWhitelistFlow(ctx).first().trim()
                val orderedCats = if (whitelistRaw.isBlank()) {
                    baseCats
                } else {
                    val allow = whitelistRaw.split(',').map { it.trim() }.filter { it.isNotBlank() }
                    val byId = baseCats.associateBy { it.categoryId }
                    // Whitelist order, custom categories first
                    val picked = allow.mapNotNull { byId[it] }
                    picked.filter { it.categoryId.toLongOrNull()?.let { id -> TvCustomCategoryStore.isCustomId(id) } == true } +
                        picked.filterNot { it.categoryId.toLongOrNull()?.let { id -> TvCustomCategoryStore.isCustomId(id) } == true }
                }

                // Skip non-numeric and zero ids; mark locked categories
                val visibleCategories = orderedCats
                    .mapNotNull { c ->
                        val catId = c.categoryId.toLongOrNull()
                        // Ids that are not numbers, or that are zero, never reach the left pane.
                        if (catId == null || catId == 0L) return@mapNotNull null
                        // Only positive ids are checked for a lock. A locked category keeps its id
                        // but gets a padlock prefix, which later code strips from headers.
                        val isLocked = catId > 0L && ProfilesStore.isCategoryLocked(
                            ctx, ProfilesStore.LockedType.LIVE, catId)
                        val lockedLabel = if (isLocked) "🔒 ${c.categoryName}" else c.categoryName
                        LeftPaneItem(catId.toString(), lockedLabel, LeftPaneItem.Kind.CATEGORY)
                    }

                // Custom categories first, then the six built-in entries, then provider
                // categories. The same isCustomId test is used for both splits, so each category
                // lands in exactly one group.
                val built = mutableListOf<LeftPaneItem>()
                // Custom categories appear first
                built.addAll(visibleCategories.filter { it.id.toLongOrNull()?.let { id -> TvCustomCategoryStore.isCustomId(id) } == true })
                // Built-ins
                built.add(LeftPaneItem("builtin:last", uiText(this@TvFragment, R.string.runtime_last_channel), LeftPaneItem.Kind.BUILTIN))
                built.add(LeftPaneItem("builtin:recent", uiText(this@TvFragment, R.string.runtime_recently_watched), LeftPaneItem.Kind.BUILTIN))
                built.add(LeftPaneItem("builtin:favorites", uiText(this@TvFragment, R.string.runtime_favorites_label), LeftPaneItem.Kind.BUILTIN))
                built.add(LeftPaneItem("builtin:pinned", uiText(this@TvFragment, R.string.runtime_pinned_channels), LeftPaneItem.Kind.BUILTIN))
                built.add(LeftPaneItem("builtin:hidden", uiText(this@TvFragment, R.string.runtime_hidden_channels), LeftPaneItem.Kind.BUILTIN))
                built.add(LeftPaneItem("builtin:top", uiText(this@TvFragment, R.string.runtime_top_channels), LeftPaneItem.Kind.BUILTIN))
                // Provider categories last (excluding any custom that already rendered above)
                built.addAll(visibleCategories.filterNot { it.id.toLongOrNull()?.let { id -> TvCustomCategoryStore.isCustomId(id) } == true })
                leftItems = built
                leftAdapter.submit(leftItems)

                if (leftItems.isEmpty()) {
                    showEmptyState(
                        title = uiText(this@TvFragment, R.string.runtime_no_tv_categories),
                        message = uiText(this@TvFragment, R.string.runtime_refresh_catalog_or_check_provider_account),
                    ) { recreateViewContent() }
                } else {
                    showContentState()
                    binding.tvChannelListHeader.text = uiText(this@TvFragment, R.string.runtime_choose_a_category_press_ok_to_open_0789ef22)
                }

                // Restore last selected category id
                val lastCat = TvFocusMemory.read(ctx, "tv_guide").sectionId
                    .ifBlank { AppPrefs.lastTvCategoryFlow(ctx).first().trim() }
                // A category is selected automatically only while the menu is collapsed. The
                // choice falls back from the remembered id, to the first real category, to the
                // first entry of any kind.
                if ((activity as? HomeActivity)?.isMainMenuCollapsed() == true) {
                    val preferred = leftItems.firstOrNull { it.id == lastCat }
                        ?: leftItems.firstOrNull { it.kind == LeftPaneItem.Kind.CATEGORY }
                        ?: leftItems.firstOrNull()
                    preferred?.let {
                        focusLeftCategory(it.id)
                        onLeftSelected(it)
                    }
                }
            } catch (task: CancellationException) {
                throw task
            } catch (error: Throwable) {
                Log.e("TvFragment", "TV guide initialization failed", error)
                // The view may be gone by the time the error arrives, and then there is nothing to
                // show the error on.
                if (_binding == null) return@launch
                showErrorState(error.message ?: uiText(this@TvFragment, R.string.runtime_tv_categories_could_not_be_loaded_period)) {
                    recreateViewContent()
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // onStop cancelled the prefetch job, so it is started again for the current rows when the
        // screen becomes visible again.
        if (showEpg && visibleChannels.isNotEmpty()) prefetchEpgForVisible(visibleChannels)
    }

    override fun onStop() {
        // The ticker is not cancelled here, because its repeatOnLifecycle block pauses by itself
        // below STARTED.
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
        // Removing all three cached entries lets shouldLoadEpg allow a fresh fetch, so the mapping
        // chosen on the other screen is used at once.
        mappingStreamIdPending?.let { channelId ->
            mappingStreamIdPending = null
            epgListingsById.remove(channelId)
            epgTextById.remove(channelId)
            epgAttemptAtById.remove(channelId)
            if (view != null && showEpg) viewLifecycleOwner.lifecycleScope.launch { loadEpgForChannel(channelId) }
        }
        if (returningFromPlayer) {
            returningFromPlayer = false
            val savedBinding = _binding
            val savedHost = activity as? HomeActivity
            // The binding and host are captured now. Focus is restored 80 ms later, and only if
            // the same view still exists and the menu is still collapsed.
            if (savedBinding != null && savedHost?.isMainMenuCollapsed() == true && visibleChannels.isNotEmpty()) {
                // Restore focus a little later, only if the view and collapsed menu are still the same.
                savedBinding.rvRight.postDelayed({
                    if (_binding === savedBinding && savedHost.isMainMenuCollapsed()) restoreChannelFocus()
                }, 80L)
            }
        }
    }

    /**
     * Filters again on every change of the search text. The current category is not reloaded.
     */
    override fun onSearchChanged(query: String) {
        currentQuery = query.trim()
        applyFilter()
    }

    private fun configureTvGuideUi() {
        val profile = AppearanceStore.currentNow(requireContext())
        binding.tvCategoryShell.updateLayoutParams<ViewGroup.LayoutParams> {
            // The category pane is 400 dp wide with the exact XML design, otherwise it uses the
            // profile's width. The 44 dp top padding leaves room for the header above the rows.
            width = dp(if (profile.usesExactXmlDesign()) 400 else profile.tvCategoryWidthDp)
        }
        binding.tvChannelListHeader.visibility = View.VISIBLE
        binding.rvRight.setPadding(0, dp(44), 0, 0)
    }

    // Selects a left-pane entry and loads its channels; on failure the previous selection is restored.
    private fun onLeftSelected(item: LeftPaneItem) {
        // Snapshot used for rollback when the PIN is refused or the load fails.
        val previousLeft = currentLeft
        val previousChannels = channelsAll
        currentLeft = item
        leftAdapter.setActive(item.id)
        rememberCategoryFocus(item)

        // The header names the entry being opened, without its padlock prefix.
        binding.tvChannelListHeader.text = uiText(
            R.string.runtime_value_opening_4ad1d9b2,
            item.title.removePrefix("🔒 ")
        )
        showContentState()

        // The token is raised before the lists are cleared, so any earlier load still running
        // becomes stale and is ignored.
        val loadToken = ++categoryLoadToken
        channelsAll = emptyList()
        visibleChannels = emptyList()
        rightAdapter.submit(emptyList())

        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val ctx = requireContext()

                // Without credentials the load stops quietly and the channel list stays empty.
                val creds = AppPrefs.credsFlow(ctx).first() ?: return@launch
                val repo = ServiceLocator.getCatalogRepository(ctx, creds)

                val loaded: List<LibraryItem> = when (item.kind) {
                    LeftPaneItem.Kind.BUILTIN -> when (item.id) {

                        "builtin:top" -> {
                            // Keys look like "LIVE:<id>". Splitting at the first colon gives the
                            // id, for example "LIVE:1234" gives 1234. Keys that do not parse are
                            // dropped, and distinct() keeps the first rank of each id.
                            val topKeys = UsageStatsStore.topKeys(
                                ctx,
                                prefix = "LIVE:",
                                limit = 50
                            )
                            val ids = topKeys
                                .mapNotNull { k -> k.split(":", limit = 2).getOrNull(1)?.toLongOrNull() }
                                .distinct()

                            // The repository maps ids to (title, poster) pairs. Ids it does not
                            // return are dropped, and the result keeps the order of ids.
                            val map = repo.liveLiteByIds(ids)
                            ids.mapNotNull { id ->
                                map[id]?.let { pair ->
                                    LibraryItem(
                                        key = "LIVE:$id",
                                        type = ContentType.LIVE,
                                        id = id,
                                        title = pair.first,
                                        posterUrl = pair.second
                                    )
                                }
                            }
                        }

                        "builtin:favorites" -> {
                            // Favorites and recents hold every content type, so only live items
                            // are kept.
                            val favs = LibraryStore.favoritesFlow(ctx).first()
                            favs.filter { it.type == ContentType.LIVE }
                        }

                        "builtin:last" -> {
                            val lastId = AppPrefs.lastLiveIdFlow(ctx).first()
                            // A stored id of zero or below means no channel has been played yet.
                            if (lastId <= 0L) {
                                toast(uiText(R.string.runtime_no_last_channel_yet_18e8b4d3))
                                emptyList()
                            } else {
                                val one = repo.liveChannelById(lastId)
                                if (one == null) {
                                    toast(uiText(R.string.runtime_last_channel_not_found_refresh_tv_list_3ce98b8c))
                                }
                                if (one != null) listOf(one) else emptyList()
                            }
                        }

                        "builtin:hidden" -> {
                            // Hidden channels are loaded here so they can be shown. applyFilter
                            // skips its hidden filter only for this entry.
                            val ids = UserLists.hiddenIds(ctx, ItemKind.TV)
                            val map = repo.liveLiteByIds(ids)
                            ids.mapNotNull { id ->
                                map[id]?.let { pair ->
                                    LibraryItem(
                                        key = "LIVE:$id",
                                        type = ContentType.LIVE,
                                        id = id,
                                        title = pair.first,
                                        posterUrl = pair.second
                                    )
                                }
                            }
                        }

                        "builtin:pinned" -> {
                            val ids = UserLists.pinnedIds(ctx, ItemKind.TV)
                            val map = repo.liveLiteByIds(ids)
                            ids.mapNotNull { id ->
                                map[id]?.let { pair ->
                                    LibraryItem(
                                        key = "LIVE:$id",
                                        type = ContentType.LIVE,
                                        id = id,
                                        title = pair.first,
                                        posterUrl = pair.second
                                    )
                                }
                            }
                        }

                        "builtin:recent" -> {
                            val recent = LibraryStore.recentFlow(ctx).first()
                            recent.filter { it.type == ContentType.LIVE }
                        }

                        else -> emptyList()
                    }

                    LeftPaneItem.Kind.CATEGORY -> {
                        // A category id that is not a number ends the load without rolling back,
                        // so the cleared list stays empty.
                        val catId = item.id.toLongOrNull() ?: return@launch
                        // Saved as the last category before the lock check, even if the PIN is
                        // then refused.
                        AppPrefs.setLastTvCategory(ctx, item.id)

                        // Custom categories list their own channel ids, and the channels appear in
                        // that stored order.
                        if (TvCustomCategoryStore.isCustomId(catId)) {
                            val custom = TvCustomCategoryStore.find(ctx, catId)
                            val ids = custom?.channelIds.orEmpty()
                            val map = repo.liveLiteByIds(ids)
                            ids.mapNotNull { id ->
                                map[id]?.let { pair ->
                                    LibraryItem(
                                        key = "LIVE:$id",
                                        type = ContentType.LIVE,
                                        id = id,
                                        title = pair.first,
                                        posterUrl = pair.second
                                    )
                                }
                            }
                        } else {
                            val isLocked = ProfilesStore.isCategoryLocked(ctx, ProfilesStore.LockedType.LIVE, catId)
                            // If the PIN is refused, the previous entry and its channels come
                            // back, but only if no newer selection has started meanwhile.
                            if (isLocked && !unlockCategoryIfNeeded(ProfilesStore.LockedType.LIVE, catId)) {
                                if (loadToken == categoryLoadToken) {
                                    currentLeft = previousLeft
                                    leftAdapter.setActive(previousLeft?.id)
                                    channelsAll = previousChannels
                                    applyFilter()
                                }
                                return@launch
                            }
                            repo.markCategoryUsed(CatalogType.LIVE, catId)

                            val channels = repo.liveChannels(catId)
                            // The saved manual order from the move dialog is applied to the
                            // provider's list.
                            val savedOrder = AppPrefs.tvChannelOrderFlow(ctx, catId).first().orEmpty()
                            applyChannelOrder(channels, savedOrder)
                        }
                    }
                }

                // A newer selection has started while this one was loading, so its results are
                // thrown away.
                if (loadToken != categoryLoadToken) return@launch
                channelsAll = loaded
                applyFilter()
                // An empty result, perhaps after hiding or search, leaves guide mode and puts
                // focus back on this category.
                if (visibleChannels.isEmpty()) {
                    exitGuideMode()
                    showEmptyState(
                        title = uiText(R.string.runtime_no_channels_in_this_section),
                        message = uiText(R.string.runtime_choose_another_category_or_refresh_tv_catalog),
                        retry = null
                    )
                    focusLeftCategory(item.id)
                } else {
                    showContentState()
                    enterGuideMode()
                    restoreChannelFocus()
                }

            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Throwable) {
                Log.e("TvFragment", "TV category load failed: ${item.id}", error)
                // A stale or destroyed load does not roll back, so a newer selection's state is
                // left alone.
                if (loadToken != categoryLoadToken || _binding == null) return@launch
                currentLeft = previousLeft
                leftAdapter.setActive(previousLeft?.id)
                channelsAll = previousChannels
                applyFilter()
                // Passing false keeps exitGuideMode from focusing the list itself.
                // focusLeftCategory below puts focus on the previous entry instead.
                exitGuideMode(false)
                toast(uiText(R.string.runtime_category_could_not_be_opened_please_try_8875d7ba))
                focusLeftCategory(previousLeft?.id ?: item.id)
            }
        }
    }

    private fun rememberCategoryFocus(item: LeftPaneItem) {
        val ctx = context ?: return
        val prev = TvFocusMemory.read(ctx, "tv_guide")
        // The remembered channel key is kept only when the same category is focused again. The
        // saved position is always carried over.
        val restoredKey = if (prev.sectionId == item.id) prev.itemKey else ""
        TvFocusMemory.save(ctx, "tv_guide", item.id, restoredKey, prev.position)
    }

    private fun restoreChannelFocus() {
        // The saved key is looked up first, and the saved position is used when the key is not in
        // the list. The result is clamped to the list. For example, with 10 rows, a missing key
        // and position 14, row 9 is chosen.
        val snapshot = TvFocusMemory.read(requireContext(), "tv_guide")
        val index = visibleChannels.indexOfFirst { it.key == snapshot.itemKey }
        val target = (if (index < 0) snapshot.position else index).coerceIn(0, visibleChannels.lastIndex)
        (binding.rvRight.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(target, dp(48))

        // The row may not be attached yet right after scrolling, so focus is retried a few times.
        fun focusAttached() {
            binding.rvRight.findViewHolderForAdapterPosition(target)?.itemView?.requestFocus()
        }
        // Focus is tried right away after layout, and again at 100 ms and 220 ms.
        binding.rvRight.post { focusAttached() }
        binding.rvRight.postDelayed({ focusAttached() }, 100L)
        binding.rvRight.postDelayed({ focusAttached() }, 220L)
    }

    private fun recreateViewContent() {
        activity?.recreate()
    }

    /**
     * Returns true only after a correct PIN. A profile without a PIN, a cancelled prompt or a
     * wrong PIN all return false with a message. A correct PIN marks this category as unlocked in
     * ProfilesStore.
     */
    private suspend fun unlockCategoryIfNeeded(type: ProfilesStore.LockedType, categoryId: Long): Boolean {
        val profile = ProfilesStore.activeProfile(requireContext())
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

    /**
     * Called once a category has rows. The search hint names the category being searched.
     */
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

    /**
     * Called when a section is empty or fails to load. By default focus moves back to the category
     * list after layout.
     */
    private fun exitGuideMode(focusCategories: Boolean = true) {
        guideMode = false
        (activity as? HomeActivity)?.setMainMenuCollapsed(true, false)
        binding.tvCategoryShell.visibility = View.VISIBLE
        binding.rvLeft.visibility = View.VISIBLE
        leftAdapter.setActive(currentLeft?.id)
        binding.etSearch.hint = uiText(R.string.runtime_search_bce06414)
        setChannelListFullWidth()
        if (focusCategories) {
            binding.rvLeft.post { binding.rvLeft.requestFocus() }
        }
    }

    /**
     * Right moves into the channels only in guide mode, and the policy is told whether any
     * channels exist. Returning false lets the key through.
     */
    private fun onLeftCategoryKey(keyCode: Int, event: KeyEvent): Boolean {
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

    /**
     * The return value says whether the key was consumed. FOCUS_CHANNELS with no channels returns
     * false, so the key keeps its default behaviour.
     */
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
            if (visibleChannels.isEmpty()) {
                false
            } else {
                restoreChannelFocus()
                true
            }
        }
        TvGuideNavigationPolicy.Action.STAY -> false
    }

    /**
     * An unknown id falls back to the first entry. The first post scrolls to the entry, and the
     * second runs after layout to focus its row, or the list itself if the row is still not
     * attached.
     */
    private fun focusLeftCategory(preferredId: String) {
        if (leftItems.isEmpty()) return
        val index = leftItems.indexOfFirst { it.id == preferredId }.takeIf { it >= 0 } ?: 0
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
        // The vertical layout sizes its panes itself, so it is left alone.
        if (verticalDetailMode) return
        val params = binding.contentListFrame.layoutParams as? LinearLayout.LayoutParams ?: return
        // Width 0 with weight 1 makes the channel list fill the horizontal space left in its
        // LinearLayout.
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
        val q = currentQuery.lowercase(Locale.ROOT)
        // The hidden-channels entry shows hidden channels and keeps them unsorted. Every other
        // entry drops hidden channels and sorts pinned ones first.
        val isHiddenBuiltIn = (currentLeft?.id == "builtin:hidden")
        var list = channelsAll
            .asSequence()
            .filter { item -> isHiddenBuiltIn || !UserLists.isHidden(ctx, ItemKind.TV, item.id) }
            .filter { q.isBlank() || RenameStore.matches(ctx, it, q) }
            .toList()
        if (!isHiddenBuiltIn) {
            // Pinned channels come first; each group keeps the order of channelsAll.
            list = list.sortedWith(
                TvFragmentApplyFilterThenByComparator(TvFragmentApplyFilterPinnedComparator(ctx), this)
            )
        }
        visibleChannels = list

        // Removes a leading prefix from the category title. Without a selection, the generic
        // channels label is used.
        val headerTitle = currentLeft?.title
            ?.removePrefix("\uD83D\uDD12 ")
            ?: uiText(R.string.runtime_channels_label)
        val noun = uiText(
            if (visibleChannels.size == 1) R.string.runtime_channel_lowercase else R.string.runtime_channels_lowercase
        )
        binding.tvChannelListHeader.text =
            uiText(R.string.runtime_value_value_value_3e120b34, headerTitle, visibleChannels.size, noun)
        submitVisibleRows()
        // Each filter run starts the ticker if it is not running, and prefetches guide data for
        // the new rows.
        if (showEpg) {
            startEpgTicker()
            prefetchEpgForVisible(visibleChannels)
        }
    }

    fun submitVisibleRows() {
        // Each row carries a 1-based number in visible order, and its cached EPG line only when
        // EPG is shown. The callback runs after the adapter has taken the new list, and puts focus
        // back if the update dropped it.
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

    private fun onRightFocus(idx: Int) {
        val adapter = rightAdapter
        val item = adapter.getOrNull(idx) ?: return
        // Used by prefetch ordering, the ticker, detail refresh and focus recovery.
        lastFocusedChannelId = item.channel.id

        if (verticalDetailMode) {
            showVerticalTvDetails(item.channel)
        }
        // Saves category, channel key and row index, so restoreChannelFocus can find the row by
        // key or fall back to the index.
        TvFocusMemory.save(requireContext(), "tv_guide", currentLeft?.id.orEmpty(), item.channel.key, idx)

        if (!showEpg) return
        val itemId = item.channel.id
        if (!shouldLoadEpg(itemId)) return
        focusJob?.cancel()
        // Short debounce so fast scrolling doesn't trigger a load per row.
        focusJob = viewLifecycleOwner.lifecycleScope.launch {
            delay(120)
            loadEpgForChannel(itemId)
        }
    }

    internal fun showVerticalTvDetails(channel: LibraryItem) {
        // The binding may already be gone when this runs from an EPG load that finished late.
        val b = _binding ?: return
        b.detailPanel.isVisible = true
        b.detailNowPanel.isVisible = true
        b.detailTitle.text = RenameStore.displayTitle(requireContext(), channel)
        b.detailMeta.text = buildList {
            add(uiText(R.string.runtime_channel))
            currentLeft?.title
                ?.removePrefix("🔒 ")
                ?.takeIf { it.isNotBlank() }
                ?.let { add(it) }
        }.joinToString("  •  ")

        val listings = epgListingsById[channel.id].orEmpty()
        // Shows the programme airing now, or the next one when nothing is airing. The label says
        // which.
        val program = EpgTimeFormatter.selectNowNext(listings, epgShiftMinutes)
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
        b.detailDescriptionScroll.scrollTo(0, 0)

        val poster = channel.posterUrl
        val heroPanel = heroPanelDrawableRes()
        // Without a poster, the brand icon is shown with 18 dp padding over the hero panel. With a
        // poster, Coil loads it into both views and uses the brand icon or the hero panel as
        // placeholder and error image.
        if (poster.isNullOrBlank()) {
            b.detailPoster.setImageResource(R.drawable.ic_delta_brand)
            b.detailBackdrop.setImageResource(heroPanel)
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
            // The row is found again by channel id when clicked, since the list may have changed
            // after the details were shown.
            val idx = rightAdapter.currentList.indexOfFirst { it.channel.id == channel.id }
            if (idx >= 0) openFullscreen(idx)
        }
        b.detailSecondaryAction.setOnClickListener { showFullEpgDialog(channel) }
    }

    /**
     * Uses the retro CRT panel for retro appearance profiles and the standard hero panel
     * otherwise.
     */
    private fun heroPanelDrawableRes(): Int =
        if (AppearanceStore.currentNow(requireContext()).usesRetroStyle()) {
            R.drawable.retro_crt_panel
        } else {
            R.drawable.delta_current_bg_hero_panel
        }

    private fun onChannelKey(idx: Int, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN) return false
        if (!guideMode) return false
        return when {
            // In vertical mode, right shows this row's details and moves focus to the Play action
            // instead of following the policy.
            verticalDetailMode && RemoteKey.isRight(keyCode) -> {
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
        // The focused channel goes first only if it is still visible. Ids of zero or below,
        // duplicates and channels shouldLoadEpg refuses are skipped, and at most 24 are taken. For
        // example, with focus on 7 and visible rows [3, 7, 9], the order is 7, 3, 9.
        val visibleIds = visible.asSequence().map { it.id }.toSet()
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
        if (candidates.isEmpty()) return

        // Replaces any running batch, so rows that were scrolled away are not fetched.
        epgLoadJob?.cancel()
        epgLoadJob = viewLifecycleOwner.lifecycleScope.launch {
            // The ten-minute refresh in the ticker is counted from this moment.
            lastEpgNetworkRefreshAtMs = System.currentTimeMillis()
            // Load in small batches and refresh the rows after each one.
            candidates.chunked(3).forEach { chunk ->
                if (!isActive) return@launch
                chunk.map { channelId ->
                    async { loadEpgForChannel(channelId, updateRows = false) }
                }.awaitAll()
                if (isActive) submitVisibleRows()
            }
        }
    }

    /**
     * A channel already being fetched is skipped, because add() returns false for it. A failed
     * fetch is stored as an empty list with an attempt time, so shouldLoadEpg retries it after 30
     * seconds. The in-flight mark is always cleared in finally.
     */
    suspend fun loadEpgForChannel(id: Long, updateRows: Boolean = true) {
        val appContext = context ?: return
        if (id <= 0L || !epgInFlightIds.add(id)) return
        try {
            val creds = AppPrefs.credsFlow(appContext).first() ?: return
            val repo = ServiceLocator.getUnifiedEpgRepository(appContext, creds)
            // The channel name, taken from the visible or full list, is passed with the id to the
            // repository. Eight listings are asked for.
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
            epgAttemptAtById[id] = System.currentTimeMillis()
            epgListingsById[id] = listings
            epgTextById[id] = localizedEpgRowLine(listings)

            // The details panel is redrawn only if the loaded channel is still the focused one.
            if (verticalDetailMode && lastFocusedChannelId == id) {
                visibleChannels.firstOrNull { it.id == id }?.let { channel ->
                    showVerticalTvDetails(channel)
                }
            }

            // Rows are refreshed only when asked to and when the channel is still visible.
            if (updateRows && visibleChannels.any { it.id == id }) {
                submitVisibleRows()
            }
        } finally {
            epgInFlightIds.remove(id)
        }
    }

    /**
     * Returns false for invalid or in-flight ids, and for channels that already have listings.
     * Otherwise it returns true unless the last attempt was less than 30 seconds ago. For example,
     * an attempt 10 s ago gives false, 30 s gives true, and a negative elapsed time (the clock
     * went back) gives true.
     */
    fun shouldLoadEpg(id: Long, now: Long = System.currentTimeMillis()): Boolean {
        if (id <= 0L || id in epgInFlightIds) return false
        if (epgListingsById[id]?.isNotEmpty() == true) return false
        val lastAttempt = epgAttemptAtById[id] ?: return true
        val elapsed = now - lastAttempt
        return elapsed !in 0 until EPG_RETRY_MS
    }

    private fun recoverChannelFocusIfNeeded() {
        val b = _binding ?: return
        val home = activity as? HomeActivity ?: return
        // Acts only in guide mode with the menu collapsed and the window focused. It also does
        // nothing when either list already has focus, so it never takes focus away from the user.
        if (!guideMode || !home.isMainMenuCollapsed() || !b.root.hasWindowFocus()) return
        if (b.rvLeft.hasFocus() || b.rvRight.hasFocusedChild()) return
        val preferredId = lastFocusedChannelId ?: return
        val preferredIndex = rightAdapter.currentList.indexOfFirst { it.channel.id == preferredId }
        if (preferredIndex < 0) return
        b.rvRight.post { requestChannelFocus(b, home, preferredIndex, attemptsLeft = 2) }
    }

    /**
     * True only when the focused view lies inside a row that is still bound to an adapter
     * position.
     */
    private fun androidx.recyclerview.widget.RecyclerView.hasFocusedChild(): Boolean {
        return findFocus()?.let { view ->
            findContainingViewHolder(view)?.let { holder -> holder.bindingAdapterPosition != RecyclerView.NO_POSITION }
        } == true
    }

    /**
     * Checks the same conditions again before every try. If the row is not attached, it scrolls
     * there and tries again 32 ms later. With attemptsLeft 2 that makes at most three tries.
     */
    private fun requestChannelFocus(
        b: FragmentTwoPaneBinding,
        home: HomeActivity,
        index: Int,
        attemptsLeft: Int
    ) {
        if (_binding !== b || !guideMode || !home.isMainMenuCollapsed() || !b.root.hasWindowFocus()) return
        if (b.rvLeft.hasFocus() || b.rvRight.hasFocusedChild()) return
        val lm = b.rvRight.layoutManager as? LinearLayoutManager ?: return
        val target = b.rvRight.findViewHolderForAdapterPosition(index)?.itemView
        if (target?.requestFocus() == true) return
        lm.scrollToPositionWithOffset(index, dp(48))
        if (attemptsLeft > 0) {
            b.rvRight.postDelayed({ requestChannelFocus(b, home, index, attemptsLeft - 1) }, 32L)
        }
    }

    private fun startEpgTicker() {
        // Only one ticker runs at a time. repeatOnLifecycle stops the loop below STARTED and
        // starts it again on return, and the loop ends once the binding is gone.
        if (epgTickerJob?.isActive == true) return
        epgTickerJob = viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (true) {
                    val b = _binding ?: return@repeatOnLifecycle
                    refreshEpgProgress(b)
                    delay(15_000L)
                }
            }
        }
    }

    /**
     * One ticker pass. The cached row lines are rebuilt from the stored listings so now/next
     * follows the clock, the focused channel is reloaded once shouldLoadEpg allows it, and every
     * EPG_NETWORK_REFRESH_MS the visible channels' guide data is dropped and fetched again.
     */
    private suspend fun refreshEpgProgress(b: FragmentTwoPaneBinding) {
        if (!showEpg) return
        var changed = false
        for ((id, listings) in epgListingsById) {
            // Rows are resubmitted only when some cached line changed, for example when a
            // programme ends and the next one becomes current.
            val line = localizedEpgRowLine(listings)
            if (epgTextById[id] != line) {
                epgTextById[id] = line
                changed = true
            }
        }
        if (changed) {
            submitVisibleRows()
            if (verticalDetailMode) lastFocusedChannelId?.let { focusedId ->
                visibleChannels.firstOrNull { it.id == focusedId }?.let { showVerticalTvDetails(it) }
            }
        }
        val nowMs = System.currentTimeMillis()
        // Fetches the focused channel again once shouldLoadEpg allows it, as long as it is still
        // visible.
        lastFocusedChannelId?.let { focusedId ->
            if (visibleChannels.any { it.id == focusedId } && shouldLoadEpg(focusedId, nowMs)) {
                loadEpgForChannel(focusedId)
            }
        }
        // The view may have been rebuilt while the focused channel was loading.
        if (_binding !== b) return
        if (nowMs - lastEpgNetworkRefreshAtMs >= EPG_NETWORK_REFRESH_MS) {
            lastEpgNetworkRefreshAtMs = nowMs
            for (channel in visibleChannels) {
                // Clearing the cache is what lets shouldLoadEpg accept these channels again in the
                // prefetch below.
                epgListingsById.remove(channel.id)
                epgTextById.remove(channel.id)
                epgAttemptAtById.remove(channel.id)
            }
            prefetchEpgForVisible(visibleChannels)
        }
    }

    private fun onRightClick(idx: Int) {
        openFullscreen(idx)
    }

    private fun openFullscreen(idx: Int) {
        // The PIN or lock check runs before anything is resolved. If access is refused, nothing is
        // played.
        val item = rightAdapter.getOrNull(idx)?.channel ?: return
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val ctx = requireContext()
                if (!ContentLockStore.ensureAccess(requireActivity(), item)) return@launch

                val creds = AppPrefs.credsFlow(ctx).first() ?: return@launch
                val repo = ServiceLocator.getXtreamRepository(ctx, creds)
                val url = repo.liveUrl(item.id)

                // Fall back to the single channel when the visible list is empty
                val list = rightAdapter.currentList.map { it.channel }.ifEmpty { listOf(item) }
                val startIndex = list.indexOfFirst { it.id == item.id }.coerceAtLeast(0)
                val sessionKey = LivePlaybackSessionStore.put(
                    ids = list.map { it.id }.toLongArray(),
                    titles = list.map { RenameStore.displayTitle(ctx, it) }.toTypedArray(),
                    logos = list.map { it.posterUrl ?: "" }.toTypedArray(),
                    selectedIndex = startIndex
                )

                startActivity(
                    Intent(ctx, TvPlayerActivity::class.java)
                        .putExtra("extra_url", url)
                        .putExtra("extra_title", RenameStore.displayTitle(ctx, item))
                        .putExtra("extra_content_type", "LIVE")
                        .putExtra("extra_content_key", "LIVE:" + item.id)
                        .putExtra("extra_content_id", item.id)
                        .putExtra("extra_live_session", sessionKey)
                        .putExtra("extra_live_index", startIndex)
                )
                // Recorded only after startActivity returns. Played channels feed the
                // last-channel, recent and top built-in entries.
                returningFromPlayer = true
                AppPrefs.setLastLiveId(ctx, item.id)
                LibraryStore.addRecent(ctx, item)
                UsageStatsStore.bump(ctx, "LIVE:${item.id}")
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Throwable) {
                Log.e("TvFragment", "Could not open live player", e)
                context?.let { DeltaToast.show(it, it.uiText(R.string.runtime_channel_could_not_be_opened_please_try_1d6fb09a), false) }
            }
        }
    }

    private fun onRightLongClick(idx: Int) {
        val item = rightAdapter.getOrNull(idx)?.channel ?: return
        val ctx = requireContext()
        val pinned = UserLists.isPinned(ctx, ItemKind.TV, item.id)
        val hidden = UserLists.isHidden(ctx, ItemKind.TV, item.id)
        val locked = ContentLockStore.isLocked(ctx, item)
        // The order of this array matters: the handler below maps positions 0–9 to actions by
        // index. The pin, hide and lock labels show the state they will switch to.
        val options = arrayOf(
            uiText(R.string.runtime_play_full_screen),
            uiText(R.string.runtime_full_epg_reminder),
            uiText(R.string.runtime_assign_epg_source_channel),
            uiText(R.string.runtime_epg_time_offset_action_value, EpgTimeOffsetDialog.format(requireContext(), epgShiftMinutes)),
            uiText(R.string.runtime_rename_d3f4cb89),
            uiText(R.string.runtime_add_remove_favorite),
            uiText(if (pinned) R.string.runtime_unpin_channel else R.string.runtime_pin_channel),
            uiText(if (hidden) R.string.runtime_unhide_channel else R.string.runtime_hide_channel),
            uiText(R.string.runtime_move_channel),
            uiText(if (locked) R.string.runtime_unlock_channel else R.string.runtime_lock_channel)
        )
        val b = AlertDialog.Builder(ctx)
            .setTitle(RenameStore.displayTitle(ctx, item))
            .setItems(options) { _, which ->
                when (which) {
                    0 -> openFullscreen(idx)
                    1 -> showFullEpgDialog(item)
                    2 -> openEpgMapping(item)
                    3 -> showEpgTimeOffsetDialog()
                    4 -> RenameDialog.show(ctx, item) { rightAdapter.notifyItemChanged(idx) }
                    5 -> viewLifecycleOwner.lifecycleScope.launch { onRightLongClickToggleFavorite(ctx, item) }
                    6 -> {
                        // Both toggles reapply the filter, so the row moves to the pinned group at
                        // once, or disappears from (or returns to) the list.
                        val nowPinned = UserLists.togglePinned(ctx, ItemKind.TV, item.id)
                        toast(if (nowPinned) uiText(R.string.runtime_pinned) else uiText(R.string.runtime_unpinned))
                        applyFilter()
                    }
                    7 -> {
                        val nowHidden = UserLists.toggleHidden(ctx, ItemKind.TV, item.id)
                        toast(if (nowHidden) uiText(R.string.runtime_hidden) else uiText(R.string.runtime_visible_again))
                        applyFilter()
                    }
                    8 -> showMoveChannelDialog(item)
                    9 -> viewLifecycleOwner.lifecycleScope.launch { onRightLongClickToggleLock(item) }
                }
            }
        b.showWithAppearance()
    }

    // ===== EPG mapping =====
    private fun openEpgMapping(item: LibraryItem) {
        // Saved before the mapping screen opens, so onResume knows which channel's guide data to
        // reload.
        mappingStreamIdPending = item.id
        startActivity(
            Intent(requireContext(), EpgMappingActivity::class.java)
                .putExtra("stream_id", item.id)
                .putExtra("channel_name", item.title)
        )
    }

    internal fun showEpgTimeOffsetDialog() {
        val ctx = requireContext()
        // The new offset is saved to preferences, then used for the rows shown from now on.
        EpgTimeOffsetDialog.show(ctx, epgShiftMinutes) { minutes ->
            viewLifecycleOwner.lifecycleScope.launch {
                AppPrefs.setEpgTimeShiftMinutes(ctx, minutes)
                epgShiftMinutes = minutes
                submitVisibleRows()
            }
        }
    }

    private fun showMoveChannelDialog(item: LibraryItem) {
        val context = requireContext()
        // Reordering needs a real category, because the saved order is stored per category id.
        val categoryId = (currentLeft
            ?.takeIf { it.kind == LeftPaneItem.Kind.CATEGORY }
            ?.id
            ?.toLongOrNull()) ?: run {
            toast(uiText(R.string.runtime_channel_order_can_be_changed_inside_a_f62fc0c3))
            return
        }
        val pinned = UserLists.isPinned(context, ItemKind.TV, item.id)
        // Channels are only reordered among others with the same pinned state
        val group = visibleChannels.filter {
            UserLists.isPinned(context, ItemKind.TV, it.id) == pinned
        }
        val oldIndex = group.indexOfFirst { it.id == item.id }
        if (oldIndex < 0) return
        val actions = arrayOf(
            uiText(R.string.runtime_move_to_top),
            uiText(R.string.runtime_move_up),
            uiText(R.string.runtime_move_down),
            uiText(R.string.runtime_move_to_bottom)
        )
        AlertDialog.Builder(context)
            .setTitle(uiText(R.string.runtime_move_value_e127e5aa, RenameStore.displayTitle(context, item)))
            .setItems(actions) { _, which ->
                val newIndex = when (which) {
                    0 -> 0
                    1 -> (oldIndex - 1).coerceAtLeast(0)
                    2 -> (oldIndex + 1).coerceAtMost(group.lastIndex)
                    else -> group.lastIndex
                }
                if (newIndex == oldIndex) {
                    toast(if (which == 0 || which == 1) uiText(if (pinned) R.string.runtime_channel_already_first_pinned else R.string.runtime_channel_already_at_top) else uiText(if (pinned) R.string.runtime_channel_already_last_pinned else R.string.runtime_channel_already_at_bottom))
                    return@setItems
                }
                val reorderedGroup = group.toMutableList().also { it.add(newIndex, it.removeAt(oldIndex)) }
                val ids = group.map { it.id }.toHashSet()
                val iterator = reorderedGroup.iterator()
                // Put the reordered group back into the slots the group occupies in the full list
                val newOrder = channelsAll.map { candidate ->
                    if (candidate.id in ids && iterator.hasNext()) iterator.next() else candidate
                }
                channelsAll = newOrder
                applyFilter()
                val index = visibleChannels.indexOfFirst { it.id == item.id }
                if (index >= 0) {
                    // Saves the moved channel's new position and key, so restoreChannelFocus lands
                    // on it.
                    TvFocusMemory.save(context, "tv_guide", currentLeft?.id ?: "", item.key, index)
                    restoreChannelFocus()
                }
                viewLifecycleOwner.lifecycleScope.launch {
                    saveMoveChannelOrder(categoryId, context, newOrder)
                }
            }
            .setNegativeButton(uiText(R.string.runtime_cancel_77dfd213), null)
            .showWithAppearance()
    }

    private fun showFullEpgDialog(item: LibraryItem) {
        viewLifecycleOwner.lifecycleScope.launch {
            val context = requireContext()
            val creds = AppPrefs.credsFlow(context).first() ?: return@launch
            val epgRepo = ServiceLocator.getUnifiedEpgRepository(context, creds)

            // Cached listings are reused. Otherwise 48 are fetched, and a failure gives an empty
            // list while cancellation is rethrown. The result is cached and the rows are refreshed
            // before the dialog opens.
            val listings = epgListingsById[item.id]?.takeIf { it.isNotEmpty() }
                ?: runCatching { epgRepo.listings(item.id, item.title, 48) }.getOrElse { error ->
                    if (error is CancellationException) throw error
                    emptyList()
                }

            epgListingsById[item.id] = listings
            epgTextById[item.id] = localizedEpgRowLine(listings)
            submitVisibleRows()

            val channelName = RenameStore.displayTitle(context, item)
            // Picking a programme opens its action menu. When the dialog is closed, focus goes
            // back to the channel list.
            EpgProgramDialog.show(
                context,
                channelName,
                listings,
                epgShiftMinutes,
                { listing -> showEpgProgramMenu(item, listing) },
                ::restoreChannelFocus
            )
        }
    }

    private fun showEpgProgramMenu(channel: LibraryItem, program: EpgListing) {
        val context = requireContext()
        val title = program.title?.trim().orEmpty().ifBlank { uiText(R.string.runtime_program) }
        val actions = arrayOf(
            uiText(R.string.runtime_set_reminder),
            uiText(R.string.runtime_play_this_channel)
        )
        AlertDialog.Builder(context)
            .setTitle(title)
            .setItems(actions) { _, which ->
                when (which) {
                    0 -> {
                        // A reminder needs a known start time, after the time shift, that lies in
                        // the future. Otherwise only a toast is shown.
                        val startMs = EpgTimeFormatter.startMs(program, epgShiftMinutes)
                        if (startMs == null || startMs <= System.currentTimeMillis()) {
                            toast(uiText(R.string.runtime_reminder_not_possible_for_this_program_1c7fd06f))
                            return@setItems
                        }
                        val reminder = EpgReminder(
                            UUID.randomUUID().toString(),
                            channel.id,
                            RenameStore.displayTitle(context, channel),
                            title,
                            startMs
                        )
                        viewLifecycleOwner.lifecycleScope.launch {
                            saveEpgReminder(context, reminder)
                        }
                    }
                    1 -> {
                        // Plays the channel only if it is still in the current list.
                        val index = rightAdapter.currentList.indexOfFirst { it.channel.id == channel.id }
                        if (index >= 0) openFullscreen(index)
                    }
                }
            }
            .showWithAppearance()
    }

    internal fun toast(msg: String) {
        DeltaToast.show(requireContext(), msg, false)
    }

    /**
     * Returns an empty string when neither a current nor a next programme exists. The date is
     * included only for a "next" line, so an upcoming programme on another day shows its date.
     */
    internal fun localizedEpgRowLine(listings: List<EpgListing>): String {
        val parts = EpgTimeFormatter.selectNowNext(listings, epgShiftMinutes)
        val pick = parts.now ?: parts.next ?: return ""
        val prefix = uiText(if (parts.now != null) R.string.runtime_now else R.string.runtime_next)
        return EpgTimeFormatter.formatPrefixed(prefix, pick, epgShiftMinutes, includeDateWhenNotToday = parts.now == null)
    }
}
