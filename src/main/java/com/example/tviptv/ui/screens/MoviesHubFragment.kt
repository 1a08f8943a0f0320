/*
 * Runs the movie home screen in one of two layouts, picked once from the appearance settings:
 * stacked poster rails in rvRight, or a vertical workspace with categories in rvLeft, titles in
 * rvRight and a detail panel. Home rails come from the provider catalog, the local library stores,
 * cloud rails and TMDB pick rails. submitHomeSections stores them, splices in the last opened
 * provider category and pushes the result to whichever layout is active. Typing a search swaps
 * rvRight to the paged grid adapter. Focus is saved to and restored from TvFocusMemory under one
 * scope. Clicks branch on item key prefixes and section id prefixes: category tiles load inline,
 * cloud and TMDB titles look for provider copies, and other titles start PlayerActivity.
 */
package com.example.tviptv.ui.screens

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.paging.CombinedLoadStates
import androidx.paging.LoadState
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.catalog.CatalogRepository
import com.example.tviptv.cloud.CloudRailRepository
import com.example.tviptv.db.CatalogType
import com.example.tviptv.library.ContentType
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.library.LibraryStore
import com.example.tviptv.localization.uiText
import com.example.tviptv.profiles.ContentLockStore
import com.example.tviptv.sync.SyncScheduler
import com.example.tviptv.tmdb.TmdbClient
import com.example.tviptv.ui.DetailsActivity
import com.example.tviptv.ui.HomeActivity
import com.example.tviptv.ui.PlayerActivity
import com.example.tviptv.ui.appearance.AppearanceStore
import com.example.tviptv.ui.appearance.CatalogDisplayStyle
import com.example.tviptv.ui.navigation.RailPagingPolicy
import com.example.tviptv.ui.navigation.RemoteKey
import com.example.tviptv.ui.util.DeltaToast
import com.example.tviptv.ui.util.RenameDialog
import com.example.tviptv.util.RenameStore
import com.example.tviptv.util.TvFocusMemory
import com.example.tviptv.util.WatchStateStore
import kotlinx.coroutines.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Works through the shared binding and the state helpers of BaseTwoPaneFragment. Every adapter is
 * a fragment field, so each one outlives a destroyed view and is attached again to the new one.
 */
class MoviesHubFragment : BaseTwoPaneFragment() {

    companion object {
        private const val CLOUD_PRELOAD_TIMEOUT_MS = 12_000L
        /**
         * Every TvFocusMemory save and read in this class uses this one scope, so both layouts
         * remember and restore the same section, item key and position.
         */
        private const val FOCUS_SCOPE = "movies_home"
        /**
         * Caps both the cached read and the fresh read of an opened provider category.
         */
        private const val INLINE_CATEGORY_LIMIT = 1_000
        private const val TAG = "MoviesHubFragment"
    }

    /**
     * Cancelled on every search change, so only the latest query that survives the debounce
     * reaches the repository.
     */
    private var searchJob: Job? = null
    /**
     * Only one provider category loads at a time; opening another cancels the running load.
     */
    private var categoryLoadJob: Job? = null
    /**
     * Restarted on every status message, so an older auto-hide timer cannot clear a newer message.
     */
    private var categoryStatusJob: Job? = null
    /**
     * Kept so onDestroyView can detach exactly this listener from gridAdapter. The adapter
     * outlives the view, so without the removal each recreated view would add one more listener.
     */
    private var gridLoadStateListener: ((CombinedLoadStates) -> Unit)? = null
    /**
     * The sections last handed to submitHomeSections, before the inline category is spliced in;
     * they are reused when an opened category has to be re-inserted.
     */
    private var baseHomeSections: List<RailSection> = emptyList()
    /**
     * What the active layout currently shows. Equality against it skips a resubmit, and setting it
     * to empty forces one.
     */
    private var displayedHomeSections: List<RailSection> = emptyList()
    /**
     * The most recently opened provider category. It survives home reloads because
     * insertInlineProviderSection re-inserts it into every submission.
     */
    private var inlineProviderSection: RailSection? = null
    private var verticalMode = false
    /**
     * May name a provider category row that has not loaded yet, so it is not always a key of
     * verticalNavSections.
     */
    private var activeVerticalNavId: String? = null
    /**
     * Null until showVerticalSection runs first. The media adapter callbacks do nothing while it
     * is null.
     */
    internal var activeVerticalSection: RailSection? = null
    /**
     * Updated on every item focus and on every section switch. Back presses and detail-panel
     * navigation use it to return focus to the list.
     */
    private var lastVerticalItemPosition = 0
    private var verticalNavItems: List<LeftPaneItem> = emptyList()
    /**
     * Maps a nav id to a loaded section. Insertion order follows the left pane, so
     * keys.firstOrNull() is the first listed section.
     */
    private val verticalNavSections = linkedMapOf<String, RailSection>()
    /**
     * Maps a nav id to a category tile whose titles are not loaded yet. Activating such a row
     * opens the category instead of showing a list.
     */
    private val verticalNavProviderCategories = linkedMapOf<String, LibraryItem>()
    /**
     * Shared by the rail layout and the vertical title list; lmGrid is used only for search
     * results.
     */
    private lateinit var lmRail: LinearLayoutManager
    private lateinit var lmGrid: GridLayoutManager
    /**
     * Both OK and DPAD right activate the row and move focus into its titles; DPAD left goes to
     * the main menu through onVerticalCategoryKey.
     */
    private val verticalCategoryAdapter = CategoryAdapter(
        onClick = { activateVerticalNav(it.id, focusContent = true) },
        onKey = { item, keyCode, event -> onVerticalCategoryKey(item, keyCode, event) },
        null,
        discreteVerticalNavigation = true
    )

    /**
     * Item focus records the position, saves it to focus memory and refreshes the detail panel.
     * The left edge returns to the active category row; the right edge refreshes the details and
     * then moves focus to the primary action.
     */
    private val verticalMediaAdapter = VerticalMediaListAdapter(
        onClick = { item -> activeVerticalSection?.let { onRailPosterClick(it, item) } },
        onLongClick = { item -> activeVerticalSection?.let { onRailPosterLongClick(it, item) } },
        onFocus = { item, position ->
            lastVerticalItemPosition = position
            activeVerticalSection?.let { section ->
                context?.let { context ->
                    TvFocusMemory.save(context, FOCUS_SCOPE, section.id, item.key, position)
                }
                // Runs on every focus change, so the detail panel always follows the focused
                // title.
                showVerticalMovieDetails(section, item)
            }
        },
        onEdgeLeft = {
            focusActiveVerticalCategory()
        },
        onEdgeRight = { item, _ ->
            activeVerticalSection?.let { showVerticalMovieDetails(it, item) }
            focusVerticalPrimaryAction()
        }
    )
    /**
     * Item focus passes the absolute position to showMovieHero, which derives the hero page info
     * from it.
     */
    internal val railAdapter = RailSectionAdapter(
        onClick = { item -> onPosterClick(item) },
        onLongClick = { item -> onPosterLongClick(item) },
        null,
        onPick = { section -> onPick(section) },
        onSectionItemClick = { section, item -> onRailPosterClick(section, item) },
        onSectionItemLongClick = { section, item -> onRailPosterLongClick(section, item) },
        onSectionItemFocus = { section, item, position ->
            context?.let { context ->
                TvFocusMemory.save(context, FOCUS_SCOPE, section.id, item.key, position)
            }
            showMovieHero(section, item, position)
        },
        onSectionItemInfo = { _, item -> openInfo(item) },
        onEdgeLeft = { revealMainMenuFromDirectionalKey(KeyEvent.KEYCODE_DPAD_LEFT) }
    )

    /**
     * Shows search results. Its focus callback passes no section, so the hero page info is hidden
     * and the category label falls back to the search-results text.
     */
    internal val gridAdapter = PosterAdapter(
        onClick = { item -> onPosterClick(item) },
        onLongClick = { item -> onPosterLongClick(item) },
        onFocus = { item -> showMovieHero(null, item) },
        onEdgeLeft = { revealMainMenuFromDirectionalKey(KeyEvent.KEYCODE_DPAD_LEFT) },
        edgeLeftSpanCount = 6
    )

    /**
     * Always stored trimmed. Blank means the home layout is showing; a length of 2 or more means
     * search results are live.
     */
    internal var query: String = ""

    /**
     * Reloads rails when the matched discovery revision changes. drop(1) discards the flow's first
     * emission, so only later revisions trigger work. Without credentials nothing is observed.
     */
    private fun observeMatchedRailUpdates() {
        viewLifecycleOwner.lifecycleScope.launch {
            val context = requireContext()
            val creds = AppPrefs.credsFlow(context).first() ?: return@launch
            val repo = ServiceLocator.getCatalogRepository(context, creds)
            repo.matchedDiscoveryRailsRevisionFlow()
                .drop(1)
                .collectLatest {
                    // collectLatest cancels an unfinished pass of this overload when a newer
                    // revision arrives.
                    observeMatchedRailUpdates(repo)
                }
        }
    }

    /**
     * The back handler is registered first. Both layouts, the span count and the grid listener are
     * set before loadHomeSafely, so the first submitHomeSections finds every adapter ready.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        installHiddenMainMenuBackHandler()

        viewLifecycleOwner.lifecycleScope.launch {
            // The bound reference creates one PlaybackProgressUpdater. Its update runs for each
            // continue-watching list, and collectLatest cancels a pass still running when a newer
            // list arrives.
            LibraryStore.continueFlow(requireContext()).collectLatest(PlaybackProgressUpdater(this@MoviesHubFragment)::update)
        }

        lmRail = LinearLayoutManager(requireContext())
        val appearance = AppearanceStore.currentNow(requireContext())
        // Vertical mode applies only when the exact XML design is off and the movie style is
        // VERTICAL_LIST. It is never re-read while the view lives.
        verticalMode = !appearance.usesExactXmlDesign() &&
            appearance.moviesDisplayStyle == CatalogDisplayStyle.VERTICAL_LIST

        binding.tvSectionHeading.text = uiText(R.string.runtime_movie_sets_33834441)
        binding.sectionTopBar.visibility = View.GONE

        if (verticalMode) {
            // Category rows use the list text size plus 1, capped at 26sp, and a row height
            // clamped to 54–78dp. For example, a 25sp setting with 90dp rows gives 26sp and 78dp.
            verticalCategoryAdapter.setDisplayOptions(
                titleTextSizeSp = (appearance.vodListTextSp + 1).coerceAtMost(26).toFloat(),
                rowHeightDp = appearance.vodListRowHeightDp.coerceIn(54, 78)
            )
            verticalMediaAdapter.setDisplayOptions(
                textSizeSp = appearance.vodListTextSp,
                rowHeightDp = appearance.vodListRowHeightDp
            )
            binding.rvLeft.adapter = verticalCategoryAdapter
            binding.rvRight.layoutManager = lmRail
            binding.rvRight.adapter = verticalMediaAdapter
            // Keeps focus on the list when its items are resubmitted, so switching sections does
            // not drop focus on a TV remote.
            binding.rvRight.setPreserveFocusAfterLayout(true)
            binding.rvRight.clipToPadding = true
            binding.rvRight.clipChildren = true
            binding.rvRight.setItemViewCacheSize(14)
            configureVerticalWorkspace(
                categoryHeading = getString(R.string.appearance_categories_heading),
                contentHeading = getString(R.string.appearance_movies_heading),
                categoryWidthDp = appearance.vodCategoryWidthDp,
                listWidthDp = appearance.vodListWidthDp,
                detailWidthDp = appearance.vodDetailWidthDp
            )
            // Navigating back out of the detail actions lands on the last focused title.
            configureDetailActionNavigation {
                verticalMediaAdapter.requestFocus(binding.rvRight, lastVerticalItemPosition)
            }
        } else {
            // The rail layout has no category pane.
            binding.tvCategoryShell.visibility = View.GONE
            binding.rvLeft.visibility = View.GONE
        }
        // Exact XML, poster and vertical styles use 6 columns, compact uses 4 and wide uses 3. The
        // when covers every enum value, so a new style will not compile without its own branch.
        val spanCount = when {
            appearance.usesExactXmlDesign() -> 6
            else -> when (appearance.moviesDisplayStyle) {
                CatalogDisplayStyle.POSTER_CATALOG -> 6
                CatalogDisplayStyle.VERTICAL_LIST -> 6
                CatalogDisplayStyle.COMPACT_LIST -> 4
                CatalogDisplayStyle.WIDE_LIST -> 3
            }
        }
        // Built in both modes because search results always use the grid.
        lmGrid = GridLayoutManager(requireContext(), spanCount)
        gridAdapter.setSpanCount(spanCount)
        // The vertical workspace is already configured above.
        if (!verticalMode) {
            binding.rvRight.layoutManager = lmRail
            binding.rvRight.adapter = railAdapter
            binding.rvRight.setPadding(0, 0, 0, 0)
            binding.rvRight.clipToPadding = true
            binding.rvRight.clipChildren = true
            binding.rvRight.setItemViewCacheSize(3)
        }
        // Posted so focus is requested after the first layout pass has attached rvRight's
        // children.
        binding.rvRight.post {
            binding.rvRight.requestFocus()
        }

        // Ignores paging states unless a query of 2 or more characters is live and the grid is
        // attached. This keeps late events from an old search from replacing the home layout.
        // Loading wins over error, error over empty, and empty over content.
        gridLoadStateListener = gridLoadState@{ loadState ->
            if (query.length < 2 || binding.rvRight.adapter !== gridAdapter) return@gridLoadState
            when {
                loadState.refresh is LoadState.Loading -> {
                    showLoadingState(uiText(R.string.runtime_searching_your_movie_library))
                }
                loadState.refresh is LoadState.Error -> {
                    val error = (loadState.refresh as LoadState.Error).error
                    showErrorState(error.message ?: uiText(R.string.runtime_movie_search_could_not_be_completed)) {
                        gridAdapter.retry()
                    }
                }
                // An empty result counts only once the refresh is neither loading nor failed.
                gridAdapter.itemCount == 0 && query.isNotBlank() -> {
                    showEmptyState(
                        title = uiText(R.string.runtime_no_movies_found),
                        message = uiText(R.string.runtime_try_different_title_or_fewer_words)
                    )
                }
                else -> showContentState()
            }
        }
        gridLoadStateListener?.let(gridAdapter::addLoadStateListener)

        // The loading state stays up until loadHome or its error path replaces it.
        showLoadingState(uiText(R.string.runtime_opening_your_movie_library))
        loadHomeSafely()
        observeMatchedRailUpdates()
    }

    /**
     * Forces every row to rebind while a view exists, so the rows reflect any state that changed
     * while the fragment was paused.
     */
    override fun onResume() {
        super.onResume()
        if (_binding != null) {
            railAdapter.notifyDataSetChanged()
            gridAdapter.notifyDataSetChanged()
        }
    }

    /**
     * runCatching also catches coroutine cancellation, so cancellation is filtered out to avoid
     * showing an error when the view lifecycle ends. The retry action relaunches the whole load.
     */
    private fun loadHomeSafely() {
        viewLifecycleOwner.lifecycleScope.launch {
            runCatching { loadHome() }.onFailure { error ->
                if (error !is CancellationException) {
                    Log.e(TAG, "Movie home could not be loaded", error)
                    showErrorState(uiText(R.string.runtime_movie_library_could_not_be_opened)) {
                        loadHomeSafely()
                    }
                }
            }
        }
    }

    /**
     * Back first moves focus from the detail panel to the list, then from the list to the category
     * pane (vertical home only), then to the main menu. Otherwise the callback disables itself and
     * re-dispatches so the next handler runs. Without disabling, the dispatch would call this same
     * callback again; the finally re-enables it for the next press.
     */
    private fun installHiddenMainMenuBackHandler() {
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (verticalMode && query.isBlank() && binding.detailPanel.findFocus() != null) {
                    verticalMediaAdapter.requestFocus(binding.rvRight, lastVerticalItemPosition)
                    return
                }
                if (verticalMode && query.isBlank() && binding.rvRight.findFocus() != null) {
                    focusActiveVerticalCategory()
                    return
                }
                if (revealMainMenuFromContent()) return
                isEnabled = false
                try {
                    requireActivity().onBackPressedDispatcher.onBackPressed()
                } finally {
                    isEnabled = true
                }
            }
            }
        )
    }

    /**
     * Returns false when the host is not HomeActivity or the menu already has focus, which lets
     * back fall through to the next handler.
     */
    private fun revealMainMenuFromContent(): Boolean {
        val activity = activity as? HomeActivity ?: return false
        if (activity.isMainMenuFocused()) return false
        activity.returnToMainMenu()
        return true
    }

    /**
     * True only when HomeActivity reports that it handled the key.
     */
    private fun revealMainMenuFromDirectionalKey(keyCode: Int): Boolean {
        val activity = activity as? HomeActivity
        return activity?.revealMainMenuForDirectionalKey(keyCode) == true
    }

    /**
     * The grid listener must be removed here because gridAdapter survives into the next view.
     */
    override fun onDestroyView() {
        categoryLoadJob?.cancel()
        categoryStatusJob?.cancel()
        gridLoadStateListener?.let(gridAdapter::removeLoadStateListener)
        gridLoadStateListener = null
        super.onDestroyView()
    }

    /**
     * Three cases: a blank query restores the home layout and focus; one character shows the grid
     * with a keep-typing message; two or more start a debounced search. For example, " a " trims
     * to "a" and only shows the keep-typing message.
     */
    override fun onSearchChanged(query: String) {
        val clearing = query.trim().isBlank()
        this.query = query.trim()

        if (clearing) {
            searchJob?.cancel()
            // In vertical mode the content heading returns to the active section's title.
            if (verticalMode) {
                val appearance = AppearanceStore.currentNow(requireContext())
                configureVerticalWorkspace(
                    categoryHeading = getString(R.string.appearance_categories_heading),
                    contentHeading = activeVerticalSection?.title ?: getString(R.string.appearance_movies_heading),
                    categoryWidthDp = appearance.vodCategoryWidthDp,
                    listWidthDp = appearance.vodListWidthDp,
                    detailWidthDp = appearance.vodDetailWidthDp
                )
                binding.rvRight.layoutManager = lmRail
                binding.rvRight.adapter = verticalMediaAdapter
                showContentState()
                restoreHomeFocus()
                return
            }
            binding.rvRight.layoutManager = lmRail
            binding.rvRight.adapter = railAdapter
            showContentState()
            restoreHomeFocus()
            return
        }

        // Any non-blank query switches the vertical workspace to its search arrangement.
        if (verticalMode) configureVerticalSearchWorkspace()
        if (this.query.length < 2) {
            searchJob?.cancel()
            binding.rvRight.layoutManager = lmGrid
            binding.rvRight.adapter = gridAdapter
            showEmptyState(
                title = uiText(R.string.runtime_keep_typing),
                message = uiText(R.string.runtime_enter_two_characters_to_search_large_library)
            )
            return
        }

        // Combined with delay(250), each keystroke within 250ms cancels the pending search, so
        // only the last query is collected.
        searchJob?.cancel()
        binding.rvRight.layoutManager = lmGrid
        binding.rvRight.adapter = gridAdapter
        searchJob = viewLifecycleOwner.lifecycleScope.launch {
            delay(250)
            val context = requireContext()
            val creds = AppPrefs.credsFlow(context).first() ?: return@launch
            val repo = ServiceLocator.getCatalogRepository(context, creds)
            // Both children belong to searchJob, so cancelling it stops the collector and the
            // loader together.
            launch { SearchResultsCollector(repo, this@MoviesHubFragment).collect() }
            launch { GlobalSearchReadyLoader(repo).load() }
        }
    }

    /**
     * Returns without loading anything when no credentials are saved.
     */
    private suspend fun loadHome() {
        val context = requireContext()
        val creds = AppPrefs.credsFlow(context).first() ?: return
        val repo = ServiceLocator.getCatalogRepository(context, creds)
        loadHomeSections(repo, Ref.ObjectRef<List<RailSection>>().apply { element = emptyList() })
    }

    /**
     * A new list equal to the displayed one only re-shows content, unless both are empty; an empty
     * result continues so the empty state can appear. restoreFocus=false lets callers update rails
     * without moving focus.
     */
    fun submitHomeSections(
        sections: List<RailSection>,
        allowAutoEmptyState: Boolean,
        restoreFocus: Boolean = true
    ) {
        baseHomeSections = sections
        val nextDisplayed = insertInlineProviderSection(sections)
        if (nextDisplayed == displayedHomeSections && nextDisplayed.isNotEmpty()) {
            showContentState()
            return
        }
        displayedHomeSections = nextDisplayed

        if (verticalMode) {
            rebuildVerticalNavigation(nextDisplayed)
            val savedSectionId = TvFocusMemory.read(requireContext(), FOCUS_SCOPE).sectionId
            // Target row priority: the active nav id while either map still holds it, then the row
            // whose section matches the saved focus, then the first loaded section, then the first
            // row of any kind.
            val targetNavId = activeVerticalNavId
                ?.takeIf { verticalNavSections.containsKey(it) || verticalNavProviderCategories.containsKey(it) }
                ?: verticalNavSections.entries.firstOrNull { it.value.id == savedSectionId }
                    ?.key
                ?: verticalNavSections.keys.firstOrNull()
                ?: verticalNavItems.firstOrNull()?.id
            if (targetNavId != null) {
                verticalCategoryAdapter.setActive(targetNavId)
                verticalNavSections[targetNavId]?.let { section ->
                    showVerticalSection(
                        navId = targetNavId,
                        section = section,
                        focusContent = restoreFocus && activeVerticalSection != null
                    )
                }
                // When the target is an unloaded category row and no section has shown yet, focus
                // goes to that row in the left pane instead of the title list.
                if (restoreFocus && verticalNavSections[targetNavId] == null && activeVerticalSection == null) {
                    val targetIndex = verticalNavItems.indexOfFirst { it.id == targetNavId }.coerceAtLeast(0)
                    binding.rvLeft.post {
                        verticalCategoryAdapter.requestFocusAt(binding.rvLeft, targetIndex)
                    }
                }
            }
        } else {
            railAdapter.submit(nextDisplayed)
        }

        if (nextDisplayed.isNotEmpty()) {
            // Seeds the hero with the first title of the first rail when the hero is not showing
            // yet.
            if (!verticalMode && binding.heroContainer.visibility != View.VISIBLE) {
                nextDisplayed.first().items.firstOrNull()?.let { showMovieHero(nextDisplayed.first(), it, 0) }
            }
            showContentState()
            if (restoreFocus) restoreHomeFocus()
        } else if (allowAutoEmptyState) {
            showEmptyState(
                title = uiText(R.string.runtime_no_movies_available),
                message = uiText(R.string.runtime_refresh_catalog_or_check_selected_provider),
                retry = { loadHomeSafely() }
            )
        }
    }

    /**
     * Vertical mode picks the saved section, then the active section, then the first section. It
     * switches without moving focus, then focuses the saved item key, falling back to the saved
     * position. Rail mode passes the saved section and key to the adapter with a fallback of 0.
     */
    private fun restoreHomeFocus() {
        val memory = TvFocusMemory.read(requireContext(), FOCUS_SCOPE)
        if (verticalMode) {
            val section = verticalNavSections.values.firstOrNull { it.id == memory.sectionId }
                ?: activeVerticalSection
                ?: verticalNavSections.values.firstOrNull()
                ?: return
            if (activeVerticalSection?.id != section.id) selectVerticalSection(section.id, focusContent = false)
            val position = section.items.indexOfFirst { it.key == memory.itemKey }
                .takeIf { it >= 0 } ?: memory.position
            binding.rvRight.let { rv -> rv.post { verticalMediaAdapter.requestFocus(rv, position) } }
            return
        }
        binding.rvRight.post {
            railAdapter.requestFocus(binding.rvRight, memory.sectionId, memory.itemKey, 0)
        }
    }

    /**
     * Drops any earlier inline category section and inserts the current one right after the
     * all-categories rail, or at the top when that rail is missing. For example, [categories,
     * continue, all] becomes [categories, inline, continue, all].
     */
    private fun insertInlineProviderSection(sections: List<RailSection>): List<RailSection> {
        val inline = inlineProviderSection ?: return sections
        val withoutOldCategory = sections.filterNot { it.id.startsWith("provider:movie:category:") }
        val allCategoriesIndex = withoutOldCategory.indexOfFirst { it.id == "provider:movie:categories" }
        val insertAt = if (allCategoriesIndex >= 0) allCategoriesIndex + 1 else 0
        return withoutOldCategory.toMutableList().apply { add(insertAt, inline) }
    }

    /**
     * Does nothing for an empty section. Rail mode passes the section's displayed index, or 0 when
     * it is not found.
     */
    private fun focusFirstTitle(section: RailSection) {
        val first = section.items.firstOrNull() ?: return
        if (verticalMode) {
            selectVerticalSection(section.id, focusContent = true)
            return
        }
        binding.rvRight.post {
            railAdapter.requestFocus(
                binding.rvRight,
                section.id,
                first.key,
                displayedHomeSections.indexOfFirst { it.id == section.id }.coerceAtLeast(0)
            )
        }
    }


    /**
     * Only key-down events are handled; key-up and other keys return false so default handling
     * continues.
     */
    private fun onVerticalCategoryKey(item: LeftPaneItem, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN) return false
        return when {
            RemoteKey.isLeft(keyCode) -> revealMainMenuFromDirectionalKey(keyCode)
            RemoteKey.isRight(keyCode) -> {
                activateVerticalNav(item.id, focusContent = true)
                true
            }
            else -> false
        }
    }

    /**
     * Finds the row by the section's own id, because a loaded category is listed under a
     * "provider:movie:nav:" id. Falls back to the displayed sections with the section id as the
     * nav id, and does nothing when neither has it.
     */
    private fun selectVerticalSection(sectionId: String, focusContent: Boolean) {
        if (!verticalMode) return
        val entry = verticalNavSections.entries.firstOrNull { it.value.id == sectionId }
        val navId = entry?.key ?: sectionId
        val section = entry?.value ?: displayedHomeSections.firstOrNull { it.id == sectionId } ?: return
        showVerticalSection(navId, section, focusContent)
    }

    /**
     * A loaded row shows its titles. An unloaded category row is marked active and opened; its
     * load later resubmits the home sections, and the rebuilt navigation maps the row to the
     * loaded section.
     */
    private fun activateVerticalNav(navId: String, focusContent: Boolean) {
        if (!verticalMode) return
        verticalNavSections[navId]?.let { section ->
            showVerticalSection(navId, section, focusContent)
            return
        }
        verticalNavProviderCategories[navId]?.let { category ->
            activeVerticalNavId = navId
            verticalCategoryAdapter.setActive(navId)
            openProviderCategory(category)
        }
    }

    /**
     * The starting position is the saved item's index when focus memory names this section, then
     * the saved position, else 0. It is clamped to the list, so a saved position of 40 in a
     * 25-item section becomes 24, and an empty section gives 0.
     */
    private fun showVerticalSection(navId: String, section: RailSection, focusContent: Boolean) {
        activeVerticalNavId = navId
        activeVerticalSection = section
        verticalCategoryAdapter.setActive(navId)
        // Shows the section title and its title count in the list header.
        binding.tvChannelListHeader.text = "${section.title}  •  ${section.items.size}"
        val saved = TvFocusMemory.read(requireContext(), FOCUS_SCOPE)
        val desiredPosition = (if (saved.sectionId == section.id) {
            section.items.indexOfFirst { it.key == saved.itemKey }.takeIf { it >= 0 } ?: saved.position
        } else {
            0
        }).coerceIn(0, (section.items.size - 1).coerceAtLeast(0))
        lastVerticalItemPosition = desiredPosition
        // The details and focus wait for the submit callback so the target row exists before it is
        // used.
        verticalMediaAdapter.submit(section.items) {
            section.items.getOrNull(desiredPosition)?.let { showVerticalMovieDetails(section, it) }
            if (focusContent) verticalMediaAdapter.requestFocus(binding.rvRight, desiredPosition)
        }
    }

    /**
     * Rebuilds both maps and the left pane from scratch. Each tile in the all-categories rail
     * becomes one row named "provider:movie:nav:<id>", mapped to its loaded section when one
     * exists, otherwise to the tile. A loaded category with a tile is therefore not listed twice,
     * for example tile 7 plus "provider:movie:category:7" gives one row. The all-categories rail
     * itself gets no row.
     */
    private fun rebuildVerticalNavigation(sections: List<RailSection>) {
        verticalNavSections.clear()
        verticalNavProviderCategories.clear()
        val providerCategorySections = sections.filter { it.id.startsWith("provider:movie:category:") }
            .associateBy { it.id.substringAfterLast(':') }
        // Ids of categories that already have a tile in the "all categories" rail.
        val categoryTileIds = sections.firstOrNull { it.id == "provider:movie:categories" }?.items.orEmpty()
            .mapTo(HashSet()) { it.id.toString() }
        val items = mutableListOf<LeftPaneItem>()
        sections.forEach { section ->
            if (section.id == "provider:movie:categories") {
                section.items.forEach { category ->
                    val navId = "provider:movie:nav:${category.id}"
                    val loaded = providerCategorySections[category.id.toString()]
                    if (loaded == null) verticalNavProviderCategories[navId] = category else verticalNavSections[navId] = loaded
                    items += LeftPaneItem(navId, RenameStore.displayTitle(requireContext(), category), LeftPaneItem.Kind.CATEGORY)
                }
            } else if (section.id.startsWith("provider:movie:category:")) {
                val categoryId = section.id.substringAfterLast(':')
                // A loaded category without a tile keeps its own section id as its row id.
                if (categoryId !in categoryTileIds) {
                    verticalNavSections[section.id] = section
                    items += LeftPaneItem(section.id, section.title, LeftPaneItem.Kind.CATEGORY)
                }
            } else {
                verticalNavSections[section.id] = section
                items += LeftPaneItem(section.id, section.title, LeftPaneItem.Kind.CATEGORY)
            }
        }
        verticalNavItems = items
        verticalCategoryAdapter.submit(items)
    }

    /**
     * With no active row, focus goes to the main menu. An active id missing from the rows focuses
     * the first row.
     */
    private fun focusActiveVerticalCategory(): Boolean {
        val activeId = activeVerticalNavId ?: return revealMainMenuFromContent()
        val index = verticalNavItems.indexOfFirst { it.id == activeId }.takeIf { it >= 0 } ?: 0
        return verticalCategoryAdapter.requestFocusAt(binding.rvLeft, index)
    }

    /**
     * Category tiles and cloud or TMDB titles get an Open label because their primary action does
     * not play. The secondary action opens a tile's category and shows info for anything else.
     */
    private fun showVerticalMovieDetails(section: RailSection, item: LibraryItem) {
        val categoryTile = item.key.startsWith("CATEGORY_MOVIE:")
        val cloudSection = isCloudCatalogSection(section) || CloudRailRepository.isCloudItem(item)

        showVerticalMediaDetails(
            item = item,
            sectionTitle = section.title,
            primaryLabel = uiText(if (categoryTile || cloudSection) R.string.runtime_open else R.string.runtime_play),
            secondaryLabel = uiText(R.string.runtime_details),
            onPrimary = { onRailPosterClick(section, item) },
            onSecondary = { if (categoryTile) onRailPosterLongClick(section, item) else openInfo(item) }
        )
    }

    /**
     * Paging placeholders with SHOW_ALL: or RAIL_PAGE_ keys leave the hero unchanged. A null
     * section labels the hero with the movies or search-results text, depending on the query.
     */
    private fun showMovieHero(section: RailSection?, item: LibraryItem, absolutePosition: Int? = null) {
        if (item.key.startsWith("SHOW_ALL:") || item.key.startsWith("RAIL_PAGE_")) return
        showHero(item)
        binding.heroActions.visibility = View.GONE

        val categoryTile = item.key.startsWith("CATEGORY_MOVIE:")
        binding.tvHeroCategory.visibility = View.VISIBLE
        binding.tvHeroCategory.text = uiText(
            R.string.runtime_category_value_50f3eccf,
            section?.title ?: uiText(if (query.isBlank()) R.string.runtime_movies_label else R.string.runtime_search_results)
        )
        showHeroPageInfo(section, absolutePosition)
        val cloudSection = section?.let(::isCloudCatalogSection) == true || CloudRailRepository.isCloudItem(item)
        binding.tvHeroNavigationHint.text = when {
            categoryTile -> uiText(R.string.runtime_hint_load_category_browse_rows_main_menu)
            cloudSection -> uiText(R.string.runtime_hint_find_provider_match_details_next_category)
            else -> uiText(R.string.runtime_hint_play_details_options_next_category)
        }
        val meta = mutableListOf<String>()
        meta += uiText(if (categoryTile) R.string.runtime_provider_category_upper else R.string.runtime_movie_upper)
        item.year?.takeIf { it > 0 }?.let { meta += it.toString() }
        // Formats with the US locale, so the decimal separator is always a point, for example 6.84
        // becomes "★ 6.8". A zero or missing year or rating is left out.
        item.rating?.takeIf { it > 0.0 }?.let { meta += "★ ${String.format(java.util.Locale.US, "%.1f", it)}" }
        binding.tvHeroMeta.visibility = View.VISIBLE
        binding.tvHeroMeta.text = meta.joinToString("  •  ")
        // Only a blank overview is replaced, with a hint that fits the item kind.
        if (item.overview.isNullOrBlank()) {
            setHeroOverviewText(
                if (categoryTile) {
                    uiText(R.string.runtime_press_ok_show_provider_category_movies)
                } else {
                    uiText(R.string.runtime_metadata_not_available_press_info)
                }
            )
        }
    }

    /**
     * Positions map to blocks of 20, for example position 45 is page 2. A null position means page
     * 0. Up to 20 titles show only the count; more titles show the visible range, the total and a
     * 1-based page of pageCount.
     */
    private fun showHeroPageInfo(section: RailSection?, absolutePosition: Int?) {
        if (section == null || section.items.isEmpty()) {
            binding.tvHeroPageInfo.visibility = View.GONE
            return
        }
        // Rails are paged in blocks of 20 titles.
        val page = (absolutePosition ?: 0) / 20
        val window = RailPagingPolicy.window(section.items.size, page)
        binding.tvHeroPageInfo.text = if (window.totalItems <= 20) {
            uiText(R.string.runtime_value_titles_upper, window.totalItems)
        } else {
            uiText(
                R.string.runtime_page_window_value_value_value_value_value,
                window.firstVisibleNumber,
                window.lastVisibleNumber,
                window.totalItems,
                window.page + 1,
                window.pageCount
            )
        }
        binding.tvHeroPageInfo.visibility = View.VISIBLE
    }

    /** Builds the category, library, provider and cloud rails of the movie home. */
    suspend fun buildLocalMovieSections(catalog: CatalogRepository, withTmdbRails: Boolean = true): List<RailSection> {
        // Returns no rails when the fragment is detached. The rail order is categories, continue
        // watching, favorites, recent, watched, all movies, the 1990s rail, cloud rails and then
        // TMDB rails.
        val context = context ?: return emptyList()
        val sections = ArrayList<RailSection>(CloudRailRepository.movieRails.size + 4)

        // Each provider and cloud read in this method is capped at 200 titles.
        val categories = catalog.categoryTilesCached(type = CatalogType.MOVIE, limit = 200)
        if (categories.isNotEmpty()) {
            sections += RailSection(
                id = "provider:movie:categories",
                title = uiText(R.string.runtime_all_categories),
                items = categories
            )
        }

        // Each local list keeps only movies and becomes a rail only when non-empty.
        val continueItems = LibraryStore.continueItemsFlow(context).first()
            .filter { it.type == ContentType.MOVIE }
        if (continueItems.isNotEmpty()) {
            sections += RailSection("local:movie:continue", uiText(R.string.runtime_continue_watching), continueItems)
        }

        val favoriteItems = LibraryStore.favoritesFlow(context).first()
            .filter { it.type == ContentType.MOVIE }
        if (favoriteItems.isNotEmpty()) {
            sections += RailSection("local:movie:favorites", uiText(R.string.runtime_favorites_label), favoriteItems)
        }

        val recentItems = LibraryStore.recentFlow(context).first()
            .filter { it.type == ContentType.MOVIE }
        if (recentItems.isNotEmpty()) {
            sections += RailSection("local:movie:recent", uiText(R.string.runtime_recently_watched), recentItems)
        }

        // Combines recent, favorite and continue titles and keeps the first copy of each key, so
        // recent order wins. Only titles marked watched are kept.
        val watchedItems = (recentItems + favoriteItems + continueItems)
            .distinctBy { it.key }
            .filter { WatchStateStore.isWatched(context, it) }
        if (watchedItems.isNotEmpty()) {
            sections += RailSection("local:movie:watched", uiText(R.string.runtime_watched_movies), watchedItems)
        }

        val recentProvider = catalog.moviesPreviewRecentAll(limit = 200)
        if (recentProvider.isNotEmpty()) {
            sections += RailSection("provider:default", uiText(R.string.runtime_all_movies), recentProvider)
        }

        val nineties = catalog.moviesPreviewByYearRange(1990, 1999, limit = 200)
        if (nineties.isNotEmpty()) sections += RailSection("provider:90s", uiText(R.string.runtime_nineties_classics), nineties)

        // Tries the cloud rail items first and falls back to the fast provider preview; a rail is
        // skipped when both are empty.
        CloudRailRepository.movieRails.forEach { (key, _) ->
            val title = CloudRailRepository.railTitle(requireContext(), "movie", key)
            val items = catalog.cloudMovieRailItems(key, limit = 200)
                .takeIf { it.isNotEmpty() }
                ?: catalog.moviesFastRailPreview(key, limit = 200)
            if (items.isNotEmpty()) sections += RailSection("cloud:movie:$key", title, items)
        }

        // The TMDB rails join only a hub that has rails of its own, so an empty provider still
        // gets the empty state.
        if (withTmdbRails && sections.isNotEmpty()) sections += buildTmdbPickSections(catalog)
        return sections
    }

    /**
     * The genre and language rails that carry the pick button: the provider's copies of TMDB's
     * discover titles for the saved genre and original language (TMDB's popular titles before a
     * pick). Without a TMDB key neither rail is built. A rail stays when it has no copy, so its
     * pick button can still be reached.
     */
    private suspend fun buildTmdbPickSections(catalog: CatalogRepository): List<RailSection> {
        // Blank stored codes count as not chosen, and a blank TMDB language becomes "en-US".
        val context = context ?: return emptyList()
        val apiKey = AppPrefs.tmdbApiKeyFlow(context).first().trim()
        if (apiKey.isBlank()) return emptyList()
        val tmdbLang = AppPrefs.tmdbLangFlow(context).first().trim().ifBlank { "en-US" }
        val genreId = AppPrefs.moviesHubGenreIdFlow(context).first()
        val langCode = AppPrefs.moviesHubLangCodeFlow(context).first()?.ifBlank { null }
        // Any failure other than cancellation is logged and yields an empty rail. Cancellation is
        // rethrown so the load can still stop.
        suspend fun discover(genre: Int?, originalLanguage: String?): List<LibraryItem> = try {
            val results = TmdbClient.api.discoverMovie(
                apiKey = apiKey,
                language = tmdbLang,
                genreId = genre?.toString(),
                originalLanguage = originalLanguage
            ).results
            catalog.resolveMoviesFromTmdb(results, limit = 200)
        } catch (error: Throwable) {
            if (error is CancellationException) throw error
            Log.w(TAG, "TMDB pick rail skipped", error)
            emptyList()
        }
        val genreName = AppPrefs.moviesHubGenreNameFlow(context).first()?.ifBlank { null }
        val langName = AppPrefs.moviesHubLangNameFlow(context).first()?.ifBlank { null }
        // The ids always start with "tmdb:genre:" or "tmdb:lang:", which onPick relies on. Without
        // a choice they end in 0 or nothing.
        return listOf(
            RailSection(
                "tmdb:genre:${genreId ?: 0}",
                genreName ?: uiText(R.string.runtime_pick_genre_8a7256eb),
                discover(genreId, null)
            ),
            RailSection(
                "tmdb:lang:${langCode.orEmpty()}",
                langName ?: uiText(R.string.runtime_pick_language_d56931c9),
                discover(null, langCode)
            )
        )
    }

    /**
     * TMDB rails count as cloud sections, so their titles are matched against the provider instead
     * of played directly.
     */
    private fun isCloudCatalogSection(section: RailSection): Boolean =
        section.id.startsWith("cloud:movie:") || section.id.startsWith("tmdb:")

    private fun onRailPosterClick(section: RailSection, item: LibraryItem) {
        if (isCloudCatalogSection(section)) showProviderMovieVariants(item) else onPosterClick(item)
    }

    /**
     * Category tiles open on long press in any rail; otherwise cloud and TMDB titles show info and
     * the rest get the options menu.
     */
    private fun onRailPosterLongClick(section: RailSection, item: LibraryItem) {
        if (item.key.startsWith("CATEGORY_MOVIE:")) {
            openProviderCategory(item)
            return
        }
        if (isCloudCatalogSection(section)) openInfo(item) else onPosterLongClick(item)
    }

    fun reloadHome() {
        loadHomeSafely()
    }

    /**
     * Only TMDB pick rails react; the context is captured before the coroutine starts.
     */
    private fun onPick(section: RailSection) {
        val ctx = requireContext()
        val isGenre = section.id.startsWith("tmdb:genre:")
        val isLang = section.id.startsWith("tmdb:lang:")

        if (!isGenre && !isLang) return

        viewLifecycleOwner.lifecycleScope.launch { onPick(ctx, isGenre) }
    }

    /**
     * A failed genre request shows a toast and ends without a dialog. Genres are sorted by name,
     * and the chosen one is saved in the fragment's lifecycleScope.
     */
    suspend fun pickGenre(apiKey: String, tmdbLang: String) {
        val context = requireContext()
        val genres = runCatching { TmdbClient.api.movieGenres(apiKey = apiKey, language = tmdbLang).genres }
            .getOrElse {
                DeltaToast.show(context, context.uiText(R.string.runtime_failed_to_load_genres_207e2863), isLong = false)
                emptyList()
            }
            .sortedBy { it.name }

        if (genres.isEmpty()) return

        val names = genres.map { it.name }.toTypedArray()
        AlertDialog.Builder(context)
            .setTitle(uiText(R.string.runtime_pick_genre_8a7256eb))
            .setItems(names) { _, which ->
                val genre = genres[which]
                lifecycleScope.launch { MoviesHubGenreSaver(context, genre, this@MoviesHubFragment).save() }
            }
            .show()
    }

    /**
     * Offers 14 fixed languages plus a sentinel entry that opens the full TMDB list.
     */
    suspend fun pickLanguage(apiKey: String) {
        val ctx = requireContext()
        // Common TMDB languages for fast picking, plus a "More" entry that fetches the full list.
        val quick = listOf(
            "de" to "Deutsch",
            "en" to "English",
            "hr" to "Hrvatski",
            "sr" to "Српски",
            "bs" to "Bosanski",
            "it" to "Italiano",
            "es" to "Español",
            "fr" to "Français",
            "tr" to "Türkçe",
            "nl" to "Nederlands",
            "pl" to "Polski",
            "pt" to "Português",
            "ru" to "Русский",
            "ar" to "العربية"
        )

        val options = quick + ("__MORE__" to uiText(R.string.runtime_more))

        val labels = options.map { it.second }.toTypedArray()
        AlertDialog.Builder(ctx)
            .setTitle(uiText(R.string.runtime_pick_language_d56931c9))
            .setItems(labels) { _, which ->
                val (code, _) = options[which]
                // The sentinel code never reaches LanguagePairSaver.
                if (code == "__MORE__") {
                    lifecycleScope.launch { LanguageFullPicker(this@MoviesHubFragment, apiKey).pick() }
                } else {
                    lifecycleScope.launch { LanguagePairSaver(ctx, options[which], this@MoviesHubFragment).save() }
                }
            }
            .show()
    }

    /**
     * A failed request shows a toast and ends. Only languages with a two-letter ISO code are kept,
     * sorted by English name. A label shows the native name after a dash only when it differs from
     * the English name, ignoring case.
     */
    suspend fun pickLanguageFull(apiKey: String) {
        val ctx = requireContext()
        val langs = runCatching { TmdbClient.api.languages(apiKey) }
            .getOrElse {
                DeltaToast.show(ctx, ctx.uiText(R.string.runtime_failed_to_load_languages_42234d7f), isLong = false)
                emptyList()
            }
            .filter { (it.iso6391 ?: "").length == 2 }

        val list = langs
            .sortedBy { (it.englishName ?: "") }

        if (list.isEmpty()) return

        val names = list.map { lang ->
            val en = (lang.englishName ?: "").trim()
            val native = (lang.name ?: "").trim()
            if (native.isNotBlank() && !native.equals(en, true)) "$en — $native" else en
        }.toTypedArray()

        AlertDialog.Builder(ctx)
            .setTitle(uiText(R.string.runtime_pick_language_d56931c9))
            .setItems(names) { _, which ->
                val chosen = list[which]
                val code = (chosen.iso6391 ?: "").trim()
                // An entry without a code is ignored.
                if (code.isBlank()) return@setItems

                // The toast and saved name fall back from the English name to the native name to
                // the code.
                val name = (chosen.englishName ?: chosen.name ?: code).trim().ifBlank { code }
                lifecycleScope.launch {
                    DeltaToast.show(ctx, name, isLong = false)
                    LanguageCodeSaver(ctx, code, name, this@MoviesHubFragment).save()
                }
            }
            .show()
    }

    /**
     * Order of checks: category tiles open inline, cloud titles search provider copies, locked
     * titles ask for access and then retry this method, and all other titles play.
     */
    private fun onPosterClick(item: LibraryItem) {
        if (item.key.startsWith("CATEGORY_MOVIE:")) {
            openProviderCategory(item)
            return
        }
        if (CloudRailRepository.isCloudItem(item)) {
            showProviderMovieVariants(item)
            return
        }
        if (ContentLockStore.isLocked(requireContext(), item)) {
            lifecycleScope.launch {
                if (ContentLockStore.ensureAccess(requireActivity(), item)) {
                    this@MoviesHubFragment.onPosterClick(item)
                }
            }
            return
        }
        lifecycleScope.launch {
            try {
                val context = requireContext()
                val creds = AppPrefs.credsFlow(context).first() ?: return@launch
                val repo = ServiceLocator.getXtreamRepository(context, creds)

                val url = repo.movieUrl(item.id, item.containerExt)

                // The continue entry is looked up under "MOVIE:<id>", the same key passed to the
                // player. A missing entry gives -1 as the start position.
                val contentKey = "MOVIE:${item.id}"
                val cont = LibraryStore.continueFlow(context).first().firstOrNull { it.key == contentKey }
                val startPos = cont?.positionMs ?: -1L

                startActivity(
                    Intent(context, PlayerActivity::class.java)
                        .putExtra("extra_url", url)
                        .putExtra("extra_title", RenameStore.displayTitle(context, item))
                        .putExtra("extra_content_key", contentKey)
                        .putExtra("extra_content_type", item.type.name)
                        .putExtra("extra_content_id", item.id)
                        .putExtra("extra_poster_url", item.posterUrl)
                        .putExtra("extra_start_pos_ms", startPos)
                )

                // Recorded as recent only after the player is started; a failed URL lookup skips
                // both and shows the error in a toast.
                LibraryStore.addRecent(context, item)
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                context?.let {
                    DeltaToast.show(it, error.message ?: uiText(R.string.runtime_the_provider_could_not_open_this_movie_e6f4291d), isLong = true)
                }
            }
        }
    }

    /**
     * Cached titles show first and take focus. The category is then marked used, refreshed and
     * warmed, and read again. Fresh titles replace the cached ones only when they differ, and they
     * take focus only if nothing cached was shown. For example, 0 cached and 30 fresh shows the 30
     * titles, focuses them and reports 30.
     */
    private fun openProviderCategory(item: LibraryItem) {
        categoryLoadJob?.cancel()
        categoryLoadJob = viewLifecycleOwner.lifecycleScope.launch {
            val context = requireContext()
            val creds = AppPrefs.credsFlow(context).first() ?: return@launch
            val catalog = ServiceLocator.getCatalogRepository(context, creds)
            val categoryTitle = RenameStore.displayTitle(context, item)
            showCategoryLoadStatus(uiText(R.string.runtime_loading_category_value, categoryTitle))
            try {
                val cachedItems = catalog.moviesPreviewByCategory(item.id, limit = INLINE_CATEGORY_LIMIT)
                if (cachedItems.isNotEmpty()) {
                    showInlineProviderCategory(item.id, categoryTitle, cachedItems, focusFirst = true)
                    showCategoryLoadStatus(uiText(R.string.runtime_showing_value_checking_updates, categoryTitle))
                }

                catalog.markCategoryUsed(CatalogType.MOVIE, item.id)
                catalog.ensureCategoryFresh(CatalogType.MOVIE, item.id)
                SyncScheduler.runMetadataWarmup(context)

                val freshItems = catalog.moviesPreviewByCategory(item.id, limit = INLINE_CATEGORY_LIMIT)
                if (freshItems.isNotEmpty() && freshItems != cachedItems) {
                    showInlineProviderCategory(
                        categoryId = item.id,
                        title = categoryTitle,
                        items = freshItems,
                        focusFirst = cachedItems.isEmpty()
                    )
                }

                // The status counts fresh titles when any exist, otherwise cached ones. An empty
                // or failed load stays up for 3.5s and a success for 2.2s.
                val itemCount = (if (freshItems.isNotEmpty()) freshItems else cachedItems).size
                if (itemCount == 0) {
                    showCategoryLoadStatus(
                        uiText(R.string.runtime_no_movies_found_in_value, categoryTitle),
                        3_500L
                    )
                } else {
                    showCategoryLoadStatus(
                        uiText(R.string.runtime_value_ready_value_titles, categoryTitle, itemCount),
                        2_200L
                    )
                }
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                Log.w(TAG, "Movie category load failed: ${item.id}", error)
                showCategoryLoadStatus(
                    uiText(R.string.runtime_could_not_load_value, categoryTitle),
                    3_500L
                )
            }
        }
    }

    /**
     * Does nothing once the view is gone. Vertical mode writes into the list header; the rail
     * layout shows a separate status line. An autoHideMillis of 0 keeps the message until the next
     * one.
     */
    private fun showCategoryLoadStatus(message: String, autoHideMillis: Long = 0L) {
        categoryStatusJob?.cancel()
        val currentBinding = _binding ?: return
        if (verticalMode) {
            currentBinding.tvChannelListHeader.text = message
            if (autoHideMillis > 0L) {
                categoryStatusJob = viewLifecycleOwner.lifecycleScope.launch { updateCategoryHeader(autoHideMillis) }
            }
            return
        }
        currentBinding.tvCategoryLoadStatus.text = message
        currentBinding.tvCategoryLoadStatus.contentDescription = message
        currentBinding.tvCategoryLoadStatus.visibility = View.VISIBLE
        if (autoHideMillis > 0L) {
            categoryStatusJob = viewLifecycleOwner.lifecycleScope.launch { hideCategoryStatus(autoHideMillis, message) }
        }
    }

    /**
     * Clears displayedHomeSections so the equality check in submitHomeSections cannot skip the
     * resubmit. The empty state is suppressed because the base rails did not change.
     */
    private fun showInlineProviderCategory(
        categoryId: Long,
        title: String,
        items: List<LibraryItem>,
        focusFirst: Boolean
    ) {
        val inlineSection = RailSection(
            id = "provider:movie:category:$categoryId",
            title = title,
            items = items
        )
        inlineProviderSection = inlineSection
        displayedHomeSections = emptyList()
        submitHomeSections(
            sections = baseHomeSections,
            allowAutoEmptyState = false
        )
        if (focusFirst) focusFirstTitle(inlineSection)
    }

    /**
     * Runs in the fragment's lifecycleScope. With no provider copy it shows a toast; otherwise
     * picking a copy goes through onPosterClick, and the negative button opens info for the
     * original title.
     */
    private fun showProviderMovieVariants(item: LibraryItem) {
        lifecycleScope.launch {
            val context = requireContext()
            val creds = AppPrefs.credsFlow(context).first() ?: return@launch
            val catalog = ServiceLocator.getCatalogRepository(context, creds)
            DeltaToast.show(context, context.uiText(R.string.runtime_searching_the_provider_b4472f10), isLong = false)
            val variants = catalog.findMovieVariantsForCloudTitleSmart(item)
            if (variants.isEmpty()) {
                DeltaToast.show(context, context.uiText(R.string.runtime_this_title_is_not_available_from_the_84c740ba), isLong = false)
                return@launch
            }
            val labels = variants.map { RenameStore.displayTitle(context, it) }.toTypedArray()
            AlertDialog.Builder(context)
                .setTitle(RenameStore.displayTitle(context, item))
                .setItems(labels) { _, which -> onPosterClick(variants[which]) }
                .setNegativeButton(uiText(R.string.runtime_info_4b631f69)) { _, _ -> openInfo(item) }
                .show()
        }
    }

    /**
     * Year, rating and TMDB id are added only when present, so missing values arrive as absent
     * extras rather than defaults.
     */
    private fun openInfo(item: LibraryItem) {
        startActivity(
            Intent(requireContext(), DetailsActivity::class.java)
                .putExtra("extra_type", item.type.name)
                .putExtra("extra_id", item.id)
                .putExtra("extra_key", item.key)
                .putExtra("extra_title", RenameStore.displayTitle(requireContext(), item))
                .putExtra("extra_poster", item.posterUrl)
                .putExtra("extra_overview", item.overview)
                .also { details ->
                    item.year?.let { details.putExtra("extra_year", it) }
                    item.rating?.let { details.putExtra("extra_rating", it) }
                    item.tmdbId?.let { details.putExtra("extra_tmdb_id", it) }
                }
        )
    }

    /**
     * On the home screen it reloads every rail; during a search it rebinds rows and refreshes the
     * paged grid.
     */
    fun refreshAfterLocalStateChange() {
        if (query.isBlank()) {
            reloadHome()
            return
        }

        railAdapter.notifyDataSetChanged()
        verticalMediaAdapter.notifyDataSetChanged()
        gridAdapter.refresh()
    }

    /**
     * Category tiles open and cloud titles show info. Other titles get a six-entry menu whose
     * watched and lock labels reflect the current state; each index in the when below matches that
     * order.
     */
    private fun onPosterLongClick(item: LibraryItem) {
        if (item.key.startsWith("CATEGORY_MOVIE:")) {
            openProviderCategory(item)
            return
        }
        if (CloudRailRepository.isCloudItem(item)) {
            openInfo(item)
            return
        }

        val watchedLabel = uiText(
            if (WatchStateStore.isWatched(requireContext(), item)) R.string.runtime_mark_unwatched
            else R.string.runtime_mark_watched
        )
        val lockedLabel = uiText(
            if (ContentLockStore.isLocked(requireContext(), item))
                R.string.runtime_unlock_content else R.string.runtime_lock_content
        )

        val options = arrayOf(
            uiText(R.string.runtime_play),
            uiText(R.string.runtime_info_4b631f69),
            uiText(R.string.runtime_rename_d3f4cb89),
            uiText(R.string.runtime_add_remove_favorite),
            watchedLabel,
            lockedLabel
        )

        AlertDialog.Builder(requireContext())
            .setTitle(RenameStore.displayTitle(requireContext(), item))
            .setItems(options) { _, which ->
                when (which) {
                    0 -> onPosterClick(item)
                    // Unlike openInfo, this passes only the type, id, key, title and poster.
                    1 -> startActivity(
                        Intent(requireContext(), DetailsActivity::class.java)
                            .putExtra("extra_type", item.type.name)
                            .putExtra("extra_id", item.id)
                            .putExtra("extra_key", item.key)
                            .putExtra("extra_title", RenameStore.displayTitle(requireContext(), item))
                            .putExtra("extra_poster", item.posterUrl)
                    )
                    2 -> RenameDialog.show(requireContext(), item) {
                        railAdapter.notifyDataSetChanged()
                        verticalMediaAdapter.notifyDataSetChanged()
                        gridAdapter.refresh()
                    }
                    3 -> lifecycleScope.launch {
                        toggleFavoritePoster(item)
                    }
                    4 -> {
                        // toggle returns the new state, which picks the toast text.
                        val watched = WatchStateStore.toggle(requireContext(), item)
                        refreshAfterLocalStateChange()
                        DeltaToast.show(requireContext(), uiText(if (watched) R.string.runtime_marked_watched_9cbb86b8 else R.string.runtime_marked_unwatched_7ebde95d), isLong = false)
                    }
                    // The refresh waits until the lock change has finished.
                    5 -> lifecycleScope.launch {
                        toggleContentLockPoster(item)
                        refreshAfterLocalStateChange()
                    }
                }
            }
            .show()
    }
}
