/*
 * Builds and drives the series screen of a two-pane TV browser, drawing rows from the provider
 * catalog, the local library and cloud lists. onViewCreated picks the layout once: horizontal
 * rails, or a category column beside a title list and a detail panel. It then loads home sections,
 * which every reload passes through submitHomeSections into the active layout. A query of two or
 * more characters swaps the right list for a paged poster grid, and clearing it restores the home
 * layout and the remembered focus. Opening a provider category fetches its titles and splices them
 * in as an inline section.
 */
package com.example.tviptv.ui.screens

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.paging.CombinedLoadStates
import androidx.paging.LoadState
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
import com.example.tviptv.ui.DetailsActivity
import com.example.tviptv.ui.EpisodesActivity
import com.example.tviptv.ui.HomeActivity
import com.example.tviptv.ui.appearance.AppearanceStore
import com.example.tviptv.ui.appearance.CatalogDisplayStyle
import com.example.tviptv.ui.navigation.RailPagingPolicy
import com.example.tviptv.ui.navigation.RemoteKey
import com.example.tviptv.ui.util.DeltaToast
import com.example.tviptv.ui.util.RenameDialog
import com.example.tviptv.util.RenameStore
import com.example.tviptv.util.TvFocusMemory
import com.example.tviptv.util.WatchStateStore
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first

/**
 * verticalMode is fixed in onViewCreated and decides whether home sections go to railAdapter or to
 * the category and title adapters. The search grid takes over rvRight in either mode while the
 * query is not blank.
 */
class SeriesFragment : BaseTwoPaneFragment() {
    /**
     * Only one category load runs at a time: openProviderCategory cancels the previous job before
     * it starts another, and onDestroyView cancels whatever is still running.
     */
    private var categoryLoadJob: Job? = null
    /**
     * Timer that later clears or resets the category status text. showCategoryLoadStatus cancels
     * it on every new message, so an older timer cannot wipe a newer message.
     */
    private var categoryStatusJob: Job? = null
    /**
     * The same lambda instance is kept so that onDestroyView can remove exactly what was added to
     * gridAdapter.
     */
    private var gridLoadStateListener: ((CombinedLoadStates) -> Unit)? = null
    /**
     * Section for the last opened provider category. insertInlineProviderSection splices it into
     * every later home submission until another category replaces it.
     */
    private var inlineProviderSection: RailSection? = null
    private var verticalMode = false
    /**
     * Left-pane id of the selected entry. It can be a key of verticalNavSections, or a key of
     * verticalNavProviderCategories whose titles are not loaded yet.
     */
    private var activeVerticalNavId: String? = null
    /**
     * Section whose titles fill the vertical list. It is null until a section is first shown, and
     * submitHomeSections uses that to decide whether to move focus into the content.
     */
    internal var activeVerticalSection: RailSection? = null
    private var verticalNavItems: List<LeftPaneItem> = emptyList()
    /**
     * Index of the last focused title in the vertical list. Back from the detail panel and the
     * detail actions' way back both return focus to it.
     */
    private var lastVerticalItemPosition = 0
    /**
     * Kept in insertion order so that the first key is the top section entry of the left pane,
     * which is the fallback target when no other entry can be chosen.
     */
    private val verticalNavSections = linkedMapOf<String, RailSection>()
    /**
     * Provider categories that have a left-pane entry but no loaded section. Activating one of
     * them starts openProviderCategory.
     */
    private val verticalNavProviderCategories = linkedMapOf<String, LibraryItem>()
    /**
     * Clicking a category activates it and moves focus into its titles. Other keys go to
     * onVerticalCategoryKey.
     */
    private val verticalCategoryAdapter = CategoryAdapter(onClick = { activateVerticalNav(it.id, true) }, onKey = { item, keyCode, event -> onVerticalCategoryKey(item, keyCode, event) }, onFocus = null, discreteVerticalNavigation = true)

    /**
     * Focusing a title records its index locally and in TvFocusMemory, then refreshes the detail
     * panel. The left edge returns to the active category. The right edge updates the details and
     * moves into the detail panel's primary action.
     */
    private val verticalMediaAdapter = VerticalMediaListAdapter(onLongClick = { item -> activeVerticalSection?.let { onRailPosterLongClick(it, item) } }, onFocus = { item, index ->
        lastVerticalItemPosition = index
        activeVerticalSection?.let { section -> context?.let { focusContext -> TvFocusMemory.save(focusContext, FOCUS_SCOPE, section.id, item.key, index) }; showVerticalSeriesDetails(section, item) }
    }, onEdgeLeft = {
        focusActiveVerticalCategory()
    }, onEdgeRight = { item, _ ->
        activeVerticalSection?.let { section -> showVerticalSeriesDetails(section, item) }
        focusVerticalPrimaryAction()
    }, onClick = { item -> activeVerticalSection?.let { onRailPosterClick(it, item) } })

    /**
     * Adapter for horizontal rails mode. Focusing a poster saves its section, key and position for
     * restoreHomeFocus and updates the hero. The left edge asks the host to reveal the main menu.
     */
    internal val railAdapter = RailSectionAdapter(onClick = {
        onPosterClick(it)
    }, onLongClick = {
        onPosterLongClick(it)
    }, onFocus = null, onSectionItemFocus = { section, item, position ->
        context?.let { TvFocusMemory.save(it, FOCUS_SCOPE, section.id, item.key, position) }
        showSeriesHero(section, item, position)
    }, onSectionItemInfo = { _, item -> openInfo(item) }, onEdgeLeft = { revealMainMenuFromDirectionalKey(KeyEvent.KEYCODE_DPAD_LEFT) }, onSectionItemClick = { section, item ->
        onRailPosterClick(section, item)
    }, onSectionItemLongClick = { section, item ->
        onRailPosterLongClick(section, item)
    })

    /**
     * Created in onViewCreated. onSearchChanged reuses it whenever it puts the home list back on
     * rvRight.
     */
    private lateinit var lmRail: LinearLayoutManager

    /**
     * Created in onViewCreated, with a column count taken from the appearance profile. It holds
     * search results.
     */
    private lateinit var lmGrid: GridLayoutManager

    /**
     * Search results grid. Focused posters update the hero with no section, so the hero's category
     * line shows the search-results label while a query is set.
     */
    internal val gridAdapter = PosterAdapter(
        onClick = { onPosterClick(it) },
        onLongClick = { onPosterLongClick(it) },
        onFocus = { showSeriesHero(null, it) },
        edgeLeftSpanCount = 6,
        onEdgeLeft = { revealMainMenuFromDirectionalKey(KeyEvent.KEYCODE_DPAD_LEFT) }
    )

    /**
     * Trimmed text of the search box. A blank value means the home layout, one character shows
     * only a hint, and two or more run a search.
     */
    internal var query: String = ""

    private var searchJob: Job? = null
    /**
     * The last list given to submitHomeSections, before the inline provider section is inserted.
     * showInlineProviderCategory resubmits it.
     */
    private var baseHomeSections: List<RailSection> = emptyList()
    /**
     * baseHomeSections with the inline section spliced in. Comparing against it lets
     * submitHomeSections skip rebuilds when nothing changed.
     */
    private var displayedHomeSections: List<RailSection> = emptyList()
    /**
     * Setup runs in order: the back handler, progress observation, layout choice, adapters, the
     * grid load-state listener, then the first home load and the watch for matched rail updates.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        installHiddenMainMenuBackHandler()

        viewLifecycleOwner.lifecycleScope.launch {
            // Changes to the continue list update the playback progress shown on rails and grid.
            LibraryStore.continueFlow(requireContext()).collectLatest { applyPlaybackProgress(it) }
        }

        binding.tvSectionHeading.text = uiText(R.string.runtime_tv_shows_ac32c5b1)

        binding.sectionTopBar.isGone = true
        lmRail = LinearLayoutManager(requireContext())
        val appearanceProfile = AppearanceStore.currentNow(requireContext())
        // The vertical list is used only when the profile does not use the exact XML design and
        // the series style is VERTICAL_LIST.
        val categoriesVertical = !appearanceProfile.usesExactXmlDesign() && appearanceProfile.seriesDisplayStyle == CatalogDisplayStyle.VERTICAL_LIST
        verticalMode = categoriesVertical
        if (verticalMode) {
            // The category text is one sp larger than the list text, capped at 26, and the row
            // height is clamped to 54–78 dp. For example, 25 sp and 90 dp become 26 sp and 78 dp.
            verticalCategoryAdapter.setDisplayOptions((appearanceProfile.vodListTextSp + 1).coerceAtMost(26).toFloat(), appearanceProfile.vodListRowHeightDp.coerceIn(54, 78))
            verticalMediaAdapter.setDisplayOptions(appearanceProfile.vodListTextSp, appearanceProfile.vodListRowHeightDp)
            binding.rvLeft.adapter = verticalCategoryAdapter
            binding.rvRight.layoutManager = lmRail
            binding.rvRight.adapter = verticalMediaAdapter
            // Keeps focus on the same title when the list lays out again after a submit.
            binding.rvRight.setPreserveFocusAfterLayout(true)
            binding.rvRight.setClipToPadding(true)
            binding.rvRight.setClipChildren(true)
            binding.rvRight.setItemViewCacheSize(14)
            configureVerticalWorkspace(getString(R.string.appearance_categories_heading), getString(R.string.appearance_series_heading), appearanceProfile.vodCategoryWidthDp, appearanceProfile.vodListWidthDp, appearanceProfile.vodDetailWidthDp)
            // Tells the detail actions how to return to the title list, using the last focused
            // index.
            configureDetailActionNavigation { verticalMediaAdapter.requestFocus(binding.rvRight, lastVerticalItemPosition) }
        } else {
            // Horizontal mode has no category column, so the left pane and its shell are hidden.
            binding.tvCategoryShell.isGone = true
            binding.rvLeft.isGone = true
        }
        // Grid columns: 3 for WIDE_LIST, 4 for COMPACT_LIST, and 6 otherwise. The exact XML design
        // always gets 6.
        val spanCount = when {
            appearanceProfile.usesExactXmlDesign() -> 6
            appearanceProfile.seriesDisplayStyle == CatalogDisplayStyle.POSTER_CATALOG -> 6
            appearanceProfile.seriesDisplayStyle == CatalogDisplayStyle.WIDE_LIST -> 3
            appearanceProfile.seriesDisplayStyle == CatalogDisplayStyle.COMPACT_LIST -> 4
            appearanceProfile.seriesDisplayStyle == CatalogDisplayStyle.VERTICAL_LIST -> 6
            else -> 6
        }
        lmGrid = GridLayoutManager(requireContext(), spanCount)
        gridAdapter.setSpanCount(spanCount)

        if (!verticalMode) {
            binding.rvRight.layoutManager = lmRail
            binding.rvRight.adapter = railAdapter
            binding.rvRight.setPadding(0, 0, 0, 0)
            binding.rvRight.setClipToPadding(true)
            binding.rvRight.setClipChildren(true)
            binding.rvRight.setItemViewCacheSize(3)
        }
        // Posted so that focus is requested after the adapter is attached and laid out.
        binding.rvRight.post { binding.rvRight.requestFocus() }

        // Reacts only while a search of two or more characters owns rvRight. Without that check,
        // grid load states would overwrite the home layout's loading, empty or content state.
        gridLoadStateListener = gridLoadState@{ loadStates ->
            if (query.length < 2 || binding.rvRight.adapter !== gridAdapter) return@gridLoadState

            val refresh = loadStates.refresh
            when {
                refresh is LoadState.Loading -> showLoadingState(uiText(R.string.runtime_searching_your_series_library))
                refresh is LoadState.Error -> {
                    showErrorState(refresh.error.message ?: uiText(R.string.runtime_series_search_could_not_be_completed)) { gridAdapter.retry() }
                }
                // The no-results state is shown only after the refresh has left Loading and Error
                // and the grid holds no items.
                gridAdapter.itemCount == 0 && query.isNotBlank() -> {
                    showEmptyState(uiText(R.string.runtime_no_series_found), uiText(R.string.runtime_try_different_title_or_fewer_words))
                }
                else -> showContentState()
            }
        }
        gridLoadStateListener?.let(gridAdapter::addLoadStateListener)

        // This loading state stays until submitHomeSections shows content or the empty state, or
        // loadHomeSafely shows its error.
        showLoadingState(uiText(R.string.runtime_opening_your_series_library))
        loadHomeSafely()

        observeMatchedRailUpdates()

    }

    /**
     * Rebinds every row so that state read during binding is read again when the screen returns.
     * It is skipped when the view is gone.
     */
    override fun onResume() {
        super.onResume()

        if (_binding != null) {
            railAdapter.notifyDataSetChanged()
            gridAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Rebuilds the rails each time the repository's matched discovery revision changes.
     * collectLatest cancels an unfinished rebuild when a newer revision arrives. Without stored
     * credentials, nothing is observed.
     */
    private fun observeMatchedRailUpdates() {
        viewLifecycleOwner.lifecycleScope.launch {
            val ctx = requireContext()
            val creds = AppPrefs.credsFlow(ctx).first() ?: return@launch
            val repo = ServiceLocator.getCatalogRepository(ctx, creds)
            // The first emission is the current revision; only later changes rebuild the rails
            repo.matchedDiscoveryRailsRevisionFlow().drop(1).collectLatest {
                observeMatchedRailUpdate(repo)
            }
        }
    }

    /**
     * Runs loadHome in the view scope. Any failure other than cancellation is logged and shown
     * with a retry that calls this method again. Cancellation passes silently, so leaving the
     * screen never shows an error.
     */
    private fun loadHomeSafely() {
        viewLifecycleOwner.lifecycleScope.launch {
            runCatching { loadHome() }
                .onFailure { error ->
                    if (error !is CancellationException) {
                        Log.e("SeriesFragment", "Series home could not be loaded", error)
                        showErrorState(uiText(R.string.runtime_series_library_could_not_be_opened)) { loadHomeSafely() }
                    }
                }
        }
    }

    /**
     * In vertical mode with no query, back walks outward: from the detail panel to the title list,
     * then from the title list to the category column. Next it moves focus to the main menu. When
     * the menu already has focus, the event goes on to the activity's normal back handling.
     */
    private fun installHiddenMainMenuBackHandler() {
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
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
                // Disabling the callback before dispatching again keeps this same callback from
                // catching the event a second time. The finally block turns it back on even if
                // dispatch throws.
                isEnabled = false
                try {
                    requireActivity().onBackPressedDispatcher.onBackPressed()
                } finally {
                    isEnabled = true
                }
            }
        })
    }

    /**
     * Returns true when focus moved to the main menu. It returns false when the host is not
     * HomeActivity or the menu already has focus, so back can continue.
     */
    private fun revealMainMenuFromContent(): Boolean {
        val host = activity as? HomeActivity ?: return false
        return if (host.isMainMenuFocused()) false else { host.returnToMainMenu(); true }
    }

    /**
     * Returns false when the host is not HomeActivity or does not handle the key.
     */
    private fun revealMainMenuFromDirectionalKey(keyCode: Int): Boolean = (activity as? HomeActivity)?.revealMainMenuForDirectionalKey(keyCode) == true

    /**
     * Cancels the category jobs and detaches the grid listener, whose lambda reads binding, before
     * the base class tears down the view.
     */
    override fun onDestroyView() {
        categoryLoadJob?.cancel()
        categoryStatusJob?.cancel()
        gridLoadStateListener?.let(gridAdapter::removeLoadStateListener)
        gridLoadStateListener = null
        super.onDestroyView()
    }

    override fun onSearchChanged(query: String) {
        this.query = query.trim()

        // A blank query cancels any pending search and puts back the home adapter for the current
        // mode. In vertical mode, the active section's title becomes the list heading again.
        if (this.query.isBlank()) {
            searchJob?.cancel()
            if (verticalMode) {
                val profile = AppearanceStore.currentNow(requireContext())
                configureVerticalWorkspace(getString(R.string.appearance_categories_heading), activeVerticalSection?.title ?: getString(R.string.appearance_series_heading), profile.vodCategoryWidthDp, profile.vodListWidthDp, profile.vodDetailWidthDp)
                binding.rvRight.layoutManager = lmRail
                binding.rvRight.adapter = verticalMediaAdapter
            } else {
                binding.rvRight.layoutManager = lmRail
                binding.rvRight.adapter = railAdapter
            }
            showContentState()
            restoreHomeFocus()
            return
        }

        if (verticalMode) configureVerticalSearchWorkspace()
        // With one character the grid is shown with only a hint. The pending search is cancelled
        // so that an earlier query cannot keep loading into it.
        if (this.query.length < 2) {
            searchJob?.cancel()
            binding.rvRight.layoutManager = lmGrid
            binding.rvRight.adapter = gridAdapter
            showEmptyState(uiText(R.string.runtime_keep_typing), uiText(R.string.runtime_enter_two_characters_to_search_large_library))
            return
        }

        // Each change cancels the previous search, so only a query left unchanged for 250 ms
        // reaches the repository.
        searchJob?.cancel()
        binding.rvRight.layoutManager = lmGrid
        binding.rvRight.adapter = gridAdapter
        searchJob = viewLifecycleOwner.lifecycleScope.launch {
            // Debounce typing before querying the catalog
            delay(250)
            val ctx = requireContext()
            val creds = AppPrefs.credsFlow(ctx).first() ?: return@launch
            val repo = ServiceLocator.getCatalogRepository(ctx, creds)

            // Collecting results and preparing the search index run side by side as children of
            // searchJob, so cancelling searchJob stops both.
            launch {
                collectSearchResults(repo)
            }

            launch {
                repo.ensureSeriesSearchReady()
            }
        }
    }

    /**
     * Returns without loading when no credentials are stored. In that case the opening loading
     * state stays on screen.
     */
    private suspend fun loadHome() {
        val ctx = requireContext()
        val creds = AppPrefs.credsFlow(ctx).first() ?: return
        val repo = ServiceLocator.getCatalogRepository(ctx, creds)
        loadHome(repo, Ref.ObjectRef<List<RailSection>>().apply { element = emptyList() })
    }

    /**
     * Records the new base list, inserts the inline provider section, and feeds the result to the
     * active layout. It then shows content or, when asked, an empty state with retry. With
     * restoreFocus false, the current focus is left where it is.
     */
    internal fun submitHomeSections(sections: List<RailSection>, showErrors: Boolean, restoreFocus: Boolean = true) {
        baseHomeSections = sections
        val nextHomeSections = insertInlineProviderSection(sections)
        // An unchanged, non-empty list only re-shows the content state. An empty list always goes
        // through, so the empty state can still be shown.
        if (nextHomeSections == displayedHomeSections && nextHomeSections.isNotEmpty()) {
            showContentState()
            return
        }
        displayedHomeSections = nextHomeSections
        if (verticalMode) {
            rebuildVerticalNavigation(nextHomeSections)
            val memory = TvFocusMemory.read(requireContext(), FOCUS_SCOPE)
            // Picks the entry in this order: the current one if it still exists, then the entry
            // holding the remembered section, then the first section entry, then the first
            // left-pane item. That last item may be a provider category that has no section.
            val targetNavId = activeVerticalNavId?.takeIf { verticalNavSections.containsKey(it) || verticalNavProviderCategories.containsKey(it) }
                ?: verticalNavSections.entries.firstOrNull { it.value.id == memory.sectionId }?.key
                ?: verticalNavSections.keys.firstOrNull()
                ?: verticalNavItems.firstOrNull()?.id
            targetNavId?.let { navId ->
                verticalCategoryAdapter.setActive(navId)
                verticalNavSections[navId]?.let { section ->
                    showVerticalSection(navId, section, focusContent = restoreFocus && activeVerticalSection != null)
                }
                // When the target is a provider category with no loaded section and no list has
                // been shown yet, focus goes to that row in the left pane instead.
                if (restoreFocus && verticalNavSections[navId] == null && activeVerticalSection == null) {
                    val targetIndex = verticalNavItems.indexOfFirst { item -> item.id == navId }.coerceAtLeast(0)
                    binding.rvLeft.post { verticalCategoryAdapter.requestFocusAt(binding.rvLeft, targetIndex) }
                }
            }
        } else {
            railAdapter.submit(nextHomeSections)
        }
        when {
            nextHomeSections.isNotEmpty() -> {
                // Horizontal mode seeds the hero with the first title of the first rail when the
                // hero is not visible yet.
                if (!verticalMode && binding.heroContainer.visibility != View.VISIBLE) {
                    nextHomeSections.firstOrNull()?.items?.firstOrNull()?.let { showSeriesHero(nextHomeSections.first(), it, 0) }
                }
                showContentState()
                if (restoreFocus) restoreHomeFocus()
            }
            // An empty list shows the empty state only when showErrors is set. Otherwise the
            // current state is kept.
            showErrors -> showEmptyState(uiText(R.string.runtime_no_series_available), uiText(R.string.runtime_refresh_catalog_or_check_selected_provider)) { loadHomeSafely() }
        }
    }

    /**
     * Vertical mode uses the saved section if it has an entry, then the active section, then the
     * first one. The title is found by its saved key, falling back to the saved position when that
     * key is gone. Horizontal mode hands the saved section id and key to railAdapter.
     */
    private fun restoreHomeFocus() {
        val memory = TvFocusMemory.read(requireContext(), FOCUS_SCOPE)
        if (verticalMode) {
            val targetSection = verticalNavSections.values.firstOrNull { it.id == memory.sectionId } ?: activeVerticalSection ?: verticalNavSections.values.firstOrNull() ?: return
            if (activeVerticalSection?.id != targetSection.id) selectVerticalSection(targetSection.id, focusContent = false)
            val rememberedPosition = targetSection.items.indexOfFirst { it.key == memory.itemKey }.let { if (it >= 0) it else memory.position }
            binding.rvRight.let { rv -> rv.post { verticalMediaAdapter.requestFocus(rv, rememberedPosition) } }
            return
        }
        binding.rvRight.let { rv -> rv.post { railAdapter.requestFocus(rv, memory.sectionId, memory.itemKey, 0) } }
    }

    /**
     * Old inline category sections are dropped, and the current one goes right after the
     * categories rail, or first if there is none. For example, [categories, continue, category:7]
     * with the inline section for 9 becomes [categories, category:9, continue].
     */
    private fun insertInlineProviderSection(sections: List<RailSection>): List<RailSection> {
        val providerSection = inlineProviderSection ?: return sections
        val withoutOldProviderSection = sections.filterNot { it.id.startsWith("provider:series:category:") }
        val categoryIndex = withoutOldProviderSection.indexOfFirst { it.id == "provider:series:categories" }
        val insertIndex = if (categoryIndex >= 0) categoryIndex + 1 else 0
        return withoutOldProviderSection.toMutableList().apply { add(insertIndex, providerSection) }
    }

    /**
     * Does nothing for an empty section. Vertical mode shows the section and focuses its
     * remembered or first title. Horizontal mode focuses the first item of that rail.
     */
    private fun focusFirstTitle(section: RailSection) {
        val item = section.items.firstOrNull() ?: return
        if (verticalMode) {
            selectVerticalSection(section.id, focusContent = true)
            return
        }
        binding.rvRight.post {
            railAdapter.requestFocus(binding.rvRight, section.id, item.key, displayedHomeSections.indexOfFirst { it.id == section.id }.coerceAtLeast(0))
        }
    }

    /**
     * Only key-down events count. Left asks the host to reveal the main menu, and right activates
     * the entry with focus moving into its titles. Other keys return false so default handling
     * goes on.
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
     * Looks up the section by id and uses the nav key that holds it. A displayed section with no
     * left-pane entry is shown with its own id as the nav id. An unknown id does nothing.
     */
    private fun selectVerticalSection(sectionId: String, focusContent: Boolean) {
        if (!verticalMode) return
        val navEntry = verticalNavSections.entries.firstOrNull { it.value.id == sectionId }
        val navId = navEntry?.key ?: sectionId
        val section = navEntry?.value ?: displayedHomeSections.firstOrNull { it.id == sectionId } ?: return
        showVerticalSection(navId, section, focusContent)
    }

    /**
     * A nav id backed by a section shows it directly. A provider category without one is marked
     * active and loaded through openProviderCategory, whose inline section later becomes this
     * entry's section. Unknown ids are ignored.
     */
    private fun activateVerticalNav(navId: String, focusContent: Boolean) {
        if (!verticalMode) return
        verticalNavSections[navId]?.let {
            showVerticalSection(navId, it, focusContent)
            return
        }
        val category = verticalNavProviderCategories[navId] ?: return
        activeVerticalNavId = navId
        verticalCategoryAdapter.setActive(navId)
        openProviderCategory(category)
    }

    /**
     * The selected position is the remembered title when the saved scope names this section, and 0
     * otherwise, clamped into the list. A saved position of 40 in a 12-item section becomes 11,
     * and an empty section gives 0.
     */
    private fun showVerticalSection(navId: String, section: RailSection, focusContent: Boolean) {
        activeVerticalNavId = navId
        activeVerticalSection = section
        verticalCategoryAdapter.setActive(navId)
        binding.tvChannelListHeader.text = "${section.title}  •  ${section.items.size}"
        val memory = TvFocusMemory.read(requireContext(), FOCUS_SCOPE)
        val rememberedPosition = if (memory.sectionId == section.id) section.items.indexOfFirst { it.key == memory.itemKey }.let { position -> if (position >= 0) position else memory.position } else 0
        val selectedPosition = rememberedPosition.coerceIn(0, (section.items.size - 1).coerceAtLeast(0))
        lastVerticalItemPosition = selectedPosition
        // Details and focus wait for the submit callback so that they act on the new list.
        verticalMediaAdapter.submit(section.items) {
            section.items.getOrNull(selectedPosition)?.let { showVerticalSeriesDetails(section, it) }
            if (focusContent) verticalMediaAdapter.requestFocus(binding.rvRight, selectedPosition)
        }
    }

    /**
     * Each tile of the categories rail becomes an entry: the tile is mapped to its loaded inline
     * section if one exists, and kept as a category to load otherwise. With tiles 5 and 8 and a
     * section category:8, provider:series:nav:5 maps to a category and provider:series:nav:8 maps
     * to the section. Inline sections missing from the tiles get their own entry, and every other
     * section maps one to one.
     */
    private fun rebuildVerticalNavigation(sections: List<RailSection>) {
        verticalNavSections.clear()
        verticalNavProviderCategories.clear()
        val providerSectionsByCategoryId = sections.filter { it.id.startsWith("provider:series:category:") }.associateBy { it.id.substringAfterLast(':') }
        val providerCategoryIds = sections.firstOrNull { it.id == "provider:series:categories" }?.items?.mapTo(HashSet()) { it.id.toString() }.orEmpty()
        val navItems = mutableListOf<LeftPaneItem>()
        sections.forEach { section ->
            if (section.id == "provider:series:categories") {
                section.items.forEach { category ->
                    val navId = "provider:series:nav:${category.id}"
                    providerSectionsByCategoryId[category.id.toString()]?.let { verticalNavSections[navId] = it } ?: run { verticalNavProviderCategories[navId] = category }
                    navItems += LeftPaneItem(navId, RenameStore.displayTitle(requireContext(), category), LeftPaneItem.Kind.CATEGORY)
                }
            } else if (section.id.startsWith("provider:series:category:")) {
                val categoryId = section.id.substringAfterLast(':')
                if (categoryId !in providerCategoryIds) {
                    verticalNavSections[section.id] = section
                    navItems += LeftPaneItem(section.id, section.title, LeftPaneItem.Kind.CATEGORY)
                }
            } else {
                verticalNavSections[section.id] = section
                navItems += LeftPaneItem(section.id, section.title, LeftPaneItem.Kind.CATEGORY)
            }
        }
        verticalNavItems = navItems
        verticalCategoryAdapter.submit(navItems)
    }

    /**
     * With no active entry, focus falls back to the main menu. An active id missing from the list
     * focuses row 0.
     */
    private fun focusActiveVerticalCategory(): Boolean {
        val activeId = activeVerticalNavId ?: return revealMainMenuFromContent()
        val position = verticalNavItems.indexOfFirst { item -> item.id == activeId }.coerceAtLeast(0)
        return verticalCategoryAdapter.requestFocusAt(binding.rvLeft, position)
    }

    /**
     * For provider category tiles, the secondary action opens the category like a long press. For
     * titles, it opens the details screen.
     */
    private fun showVerticalSeriesDetails(section: RailSection, item: LibraryItem) {
        val providerCategory = item.key.startsWith("CATEGORY_SERIES:")
        showVerticalMediaDetails(item = item, sectionTitle = section.title, primaryLabel = uiText(R.string.runtime_open), secondaryLabel = uiText(R.string.runtime_details), onPrimary = { onRailPosterClick(section, item) }, onSecondary = {
            if (providerCategory) onRailPosterLongClick(section, item) else openInfo(item)
        })
    }

    /**
     * Placeholder tiles for show-all and rail pages leave the hero unchanged. The hero's own
     * actions are hidden, and the hint, facts and fallback overview depend on whether the item is
     * a category tile, a cloud item or a title.
     */
    private fun showSeriesHero(section: RailSection?, item: LibraryItem, absolutePosition: Int? = null) {
        if (item.key.startsWith("SHOW_ALL:") || item.key.startsWith("RAIL_PAGE_")) return

        showHero(item)
        binding.heroActions.isGone = true

        val providerCategory = item.key.startsWith("CATEGORY_SERIES:")
        binding.tvHeroCategory.isVisible = true
        // With no section, the label reads as series while browsing and as search results while a
        // query is set.
        binding.tvHeroCategory.text = uiText(R.string.runtime_category_value_50f3eccf, section?.title ?: uiText(if (query.isBlank()) R.string.runtime_series_label else R.string.runtime_search_results))
        showHeroPageInfo(section, absolutePosition)

        val cloudItem = section?.let(::isCloudCatalogSection) == true || CloudRailRepository.isCloudItem(item)
        binding.tvHeroNavigationHint.text = when {
            providerCategory -> uiText(R.string.runtime_hint_load_category_browse_rows_main_menu)
            cloudItem -> uiText(R.string.runtime_hint_find_provider_match_details_next_category)
            else -> uiText(R.string.runtime_hint_open_seasons_details_options_next_category)
        }
        // The meta line holds the kind first, then the year and rating only when they are
        // positive. The rating is formatted with one decimal in US format, so 8.46 shows as ★ 8.5.
        val facts = buildList {
            add(uiText(if (providerCategory) R.string.runtime_provider_category_upper else R.string.runtime_series_upper))
            item.year?.takeIf { it > 0 }?.let { add(it.toString()) }
            item.rating?.takeIf { it > 0.0 }?.let { add("★ ${"%.1f".format(Locale.US, it)}") }
        }
        binding.tvHeroMeta.isVisible = true
        binding.tvHeroMeta.text = facts.joinToString("  •  ")
        // A placeholder overview is set only when the item has none of its own.
        if (item.overview.isNullOrBlank()) {
            setHeroOverviewText(if (providerCategory) uiText(R.string.runtime_press_ok_show_provider_category_series) else uiText(R.string.runtime_metadata_not_available_press_info))
        }
    }

    /**
     * Pages hold 20 titles, so absolute position 45 is page 2 counting from 0, and
     * RailPagingPolicy gives that page's window. Sections of up to 20 titles show only a count.
     * Larger ones show the visible range, the total, and the page as 1-based of pageCount.
     */
    private fun showHeroPageInfo(section: RailSection?, absolutePosition: Int?) {
        if (section == null || section.items.isEmpty()) {
            binding.tvHeroPageInfo.isGone = true
            return
        }
        val visibleIndex = absolutePosition ?: 0
        val page = visibleIndex / 20
        val pageWindow = RailPagingPolicy.window(section.items.size, page)
        binding.tvHeroPageInfo.text = if (pageWindow.totalItems <= 20) {
            uiText(R.string.runtime_value_titles_upper, pageWindow.totalItems)
        } else {
            uiText(R.string.runtime_page_window_value_value_value_value_value, pageWindow.firstVisibleNumber, pageWindow.lastVisibleNumber, pageWindow.totalItems, pageWindow.page + 1, pageWindow.pageCount)
        }
        binding.tvHeroPageInfo.isVisible = true
    }

    /**
     * Builds rails in a fixed order, skipping any that are empty: provider categories, continue
     * watching, favourites, recent, watched, all series, then one per cloud rail. Each catalog
     * read asks for 200 items. It returns an empty list when the fragment is detached.
     */
    internal suspend fun buildLocalSeriesSections(repo: CatalogRepository): List<RailSection> {
        val ctx = context ?: return emptyList()
        val sections = ArrayList<RailSection>(4 + CloudRailRepository.seriesRails.size + 1)

        val categories = repo.categoryTilesCached(CatalogType.SERIES, 200)
        if (categories.isNotEmpty()) {
            sections += RailSection(id = "provider:series:categories", title = uiText(R.string.runtime_all_categories), items = categories)
        }

        val continueItems = LibraryStore.continueItemsFlow(ctx).first().filter { it.type == ContentType.SERIES }
        if (continueItems.isNotEmpty()) {
            sections += RailSection(id = "local:series:continue", title = uiText(R.string.runtime_continue_watching), items = continueItems)
        }

        val favs = LibraryStore.favoritesFlow(ctx).first().filter { it.type == ContentType.SERIES }
        if (favs.isNotEmpty()) {
            sections += RailSection(id = "local:series:favorites", title = uiText(R.string.runtime_favorites_label), items = favs)
        }

        val recent = LibraryStore.recentFlow(ctx).first().filter { it.type == ContentType.SERIES }
        if (recent.isNotEmpty()) {
            sections += RailSection(id = "local:series:recent", title = uiText(R.string.runtime_recently_watched), items = recent)
        }

        // Watched titles come only from recent and favourites, deduplicated by key. The first copy
        // is kept, so recent order wins.
        val watched = (recent + favs).distinctBy { it.key }.filter { WatchStateStore.isWatched(ctx, it) }
        if (watched.isNotEmpty()) {
            sections += RailSection(id = "local:series:watched", title = uiText(R.string.runtime_watched_series), items = watched)
        }

        val previewRecentAll = repo.seriesPreviewRecentAll(200)
        if (previewRecentAll.isNotEmpty()) {
            sections += RailSection(id = "provider:default", title = uiText(R.string.runtime_all_series), items = previewRecentAll)
        }

        CloudRailRepository.seriesRails.forEach { rail ->
            val title = CloudRailRepository.railTitle(requireContext(), "series", rail.first)
            // A cloud rail falls back to the fast preview when the cloud catalog query returns
            // nothing.
            val items = repo.seriesCloudCatalogRailItems(rail.first, 200).ifEmpty {
                repo.seriesFastRailPreview(rail.first, 200)
            }
            if (items.isNotEmpty()) {
                sections += RailSection(id = "cloud:series:${rail.first}", title = title, items = items)
            }
        }

        return sections
    }

    /**
     * Sections from cloud or tmdb sources hold titles that are not tied to a provider entry, so
     * clicks on them look for matches first.
     */
    private fun isCloudCatalogSection(section: RailSection): Boolean = section.id.startsWith("cloud:series:") || section.id.startsWith("tmdb:")

    /**
     * In cloud sections, OK searches for provider matches instead of opening episodes.
     */
    private fun onRailPosterClick(section: RailSection, item: LibraryItem) {
        if (isCloudCatalogSection(section)) {
            openProviderMatches(item)
        } else {
            onPosterClick(item)
        }
    }

    /**
     * A long press on category tiles opens them inline, and in cloud sections it opens details.
     * Everything else gets the options dialog.
     */
    private fun onRailPosterLongClick(section: RailSection, item: LibraryItem) {
        when {
            item.key.startsWith("CATEGORY_SERIES:") -> openProviderCategory(item)
            isCloudCatalogSection(section) -> openInfo(item)
            else -> onPosterLongClick(item)
        }
    }

    private fun reloadHome() {
        loadHomeSafely()
    }

    /**
     * Category tiles open inline and cloud items look for matches. Locked titles ask for access
     * and repeat the click only if access is granted. Otherwise it opens episodes with the id,
     * displayed title and poster, then adds the title to recent.
     */
    internal fun onPosterClick(item: LibraryItem) {
        if (item.key.startsWith("CATEGORY_SERIES:")) {
            openProviderCategory(item)
            return
        }
        if (CloudRailRepository.isCloudItem(item)) {
            openProviderMatches(item)
            return
        }
        if (ContentLockStore.isLocked(requireContext(), item)) {
            lifecycleScope.launch { if (ContentLockStore.ensureAccess(requireActivity(), item)) onPosterClick(item) }
            return
        }
        val intent = Intent(requireContext(), EpisodesActivity::class.java)
        intent.putExtra("extra_series_id", item.id)
        intent.putExtra("extra_series_title", RenameStore.displayTitle(requireContext(), item))
        intent.putExtra("extra_poster_url", item.posterUrl)
        startActivity(intent)
        viewLifecycleOwner.lifecycleScope.launch {
            LibraryStore.addRecent(requireContext(), item)
        }
    }

    /**
     * Two-phase load: cached titles appear at once with a checking message, then the category is
     * refreshed and read again. The fresh list replaces the shown one only if it differs, and
     * takes focus only when the cache was empty. The final status hides after 2.2 s when titles
     * exist, or 3.5 s when there are none.
     */
    private fun openProviderCategory(item: LibraryItem) {
        categoryLoadJob?.cancel()
        categoryLoadJob = viewLifecycleOwner.lifecycleScope.launch {
            val ctx = requireContext()
            val creds = AppPrefs.credsFlow(ctx).first() ?: return@launch
            val repo = ServiceLocator.getCatalogRepository(ctx, creds)
            val displayTitle = RenameStore.displayTitle(ctx, item)
            showCategoryLoadStatus(uiText(R.string.runtime_loading_category_value, displayTitle))
            try {
                val cachedItems = repo.seriesPreviewByCategory(item.id, INLINE_CATEGORY_LIMIT)
                if (cachedItems.isNotEmpty()) {
                    showInlineProviderCategory(item.id, displayTitle, cachedItems, focusFirst = true)
                    showCategoryLoadStatus(uiText(R.string.runtime_showing_value_checking_updates, displayTitle))
                }

                repo.markCategoryUsed(CatalogType.SERIES, item.id)
                repo.ensureCategoryFresh(CatalogType.SERIES, item.id)
                SyncScheduler.runMetadataWarmup(ctx)

                val freshItems = repo.seriesPreviewByCategory(item.id, INLINE_CATEGORY_LIMIT)
                if (freshItems.isNotEmpty() && freshItems != cachedItems) {
                    showInlineProviderCategory(item.id, displayTitle, freshItems, focusFirst = cachedItems.isEmpty())
                }

                val visibleItems = freshItems.ifEmpty { cachedItems }
                if (visibleItems.isNotEmpty()) {
                    showCategoryLoadStatus(uiText(R.string.runtime_value_ready_value_titles, displayTitle, visibleItems.size), autoHideMillis = 2_200)
                } else {
                    showCategoryLoadStatus(uiText(R.string.runtime_no_series_found_in_value, displayTitle), autoHideMillis = 3_500)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                Log.w("SeriesFragment", "Series category load failed: ${item.id}", error)
                showCategoryLoadStatus(uiText(R.string.runtime_could_not_load_value, displayTitle), autoHideMillis = 3_500)
            }
        }
    }

    /**
     * Vertical mode writes the status into the title-list header and resets it later. Horizontal
     * mode uses a separate label that is cleared later. An autoHideMillis of 0 keeps the message
     * until the next one arrives.
     */
    private fun showCategoryLoadStatus(message: String, autoHideMillis: Long = 0) {
        categoryStatusJob?.cancel()
        // Once the view is gone, the older timer is still cancelled but nothing is written.
        val boundBinding = _binding ?: return
        if (verticalMode) {
            boundBinding.tvChannelListHeader.text = message
            if (autoHideMillis > 0) {
                categoryStatusJob = viewLifecycleOwner.lifecycleScope.launch { resetCategoryHeader(autoHideMillis) }
            }
            return
        }
        boundBinding.tvCategoryLoadStatus.text = message
        boundBinding.tvCategoryLoadStatus.contentDescription = message
        boundBinding.tvCategoryLoadStatus.isVisible = true
        if (autoHideMillis > 0) {
            categoryStatusJob = viewLifecycleOwner.lifecycleScope.launch { clearCategoryLoadStatus(autoHideMillis, message) }
        }
    }

    /**
     * Clearing displayedHomeSections defeats the no-change shortcut in submitHomeSections, so the
     * new section is always built into the layout, including the vertical nav entry that replaces
     * the category.
     */
    private fun showInlineProviderCategory(categoryId: Long, title: String, items: List<LibraryItem>, focusFirst: Boolean) {
        val section = RailSection(id = "provider:series:category:$categoryId", title = title, items = items)
        inlineProviderSection = section
        displayedHomeSections = emptyList()
        submitHomeSections(baseHomeSections, showErrors = false)
        if (focusFirst) focusFirstTitle(section)
    }

    /**
     * Captures the context now and returns silently if the fragment is detached.
     */
    private fun openProviderMatches(item: LibraryItem) {
        val ctx = context ?: return
        viewLifecycleOwner.lifecycleScope.launch { openProviderMatches(ctx, item) }
    }

    /**
     * Sends every known field to the details screen. Year, rating and tmdb id are added only when
     * present.
     */
    internal fun openInfo(item: LibraryItem) {
        val intent = Intent(requireContext(), DetailsActivity::class.java)
        intent.putExtra("extra_type", item.type.name)
        intent.putExtra("extra_id", item.id)
        intent.putExtra("extra_key", item.key)
        intent.putExtra("extra_title", RenameStore.displayTitle(requireContext(), item))
        intent.putExtra("extra_poster", item.posterUrl)
        intent.putExtra("extra_overview", item.overview)
        item.year?.let { intent.putExtra("extra_year", it) }
        item.rating?.let { intent.putExtra("extra_rating", it) }
        item.tmdbId?.let { intent.putExtra("extra_tmdb_id", it) }
        startActivity(intent)
    }

    /**
     * The home screen reloads fully because favourites, recent and watched state feed its rails.
     * During a search, rows rebind instead and the grid pages refresh.
     */
    fun refreshAfterLocalStateChange() {
        if (query.isBlank()) reloadHome() else {
            railAdapter.notifyDataSetChanged()
            verticalMediaAdapter.notifyDataSetChanged()
            gridAdapter.refresh()
        }
    }

    /**
     * Category tiles and cloud items skip the dialog. The option indexes 0–5 match the branches
     * below, and the watched and lock labels reflect the current state.
     */
    private fun onPosterLongClick(item: LibraryItem) {
        if (item.key.startsWith("CATEGORY_SERIES:")) {
            openProviderCategory(item)
            return
        }
        if (CloudRailRepository.isCloudItem(item)) {
            openProviderMatches(item)
            return
        }
        val watched = WatchStateStore.isWatched(requireContext(), item)
        val locked = ContentLockStore.isLocked(requireContext(), item)
        val options = arrayOf(uiText(R.string.runtime_open), uiText(R.string.runtime_info_4b631f69), uiText(R.string.runtime_rename_d3f4cb89), uiText(R.string.runtime_add_remove_favorite), uiText(if (watched) R.string.runtime_mark_unwatched else R.string.runtime_mark_watched), uiText(if (locked) R.string.runtime_unlock_content else R.string.runtime_lock_content))
        AlertDialog.Builder(requireContext())
            .setTitle(RenameStore.displayTitle(requireContext(), item))
            .setItems(options) { _, which ->
                when (which) {
                    0 -> onPosterClick(item)
                    // This entry passes fewer extras than openInfo: no overview, year, rating or
                    // tmdb id.
                    1 -> {
                        val intent = Intent(requireContext(), DetailsActivity::class.java)
                        intent.putExtra("extra_type", item.type.name)
                        intent.putExtra("extra_id", item.id)
                        intent.putExtra("extra_key", item.key)
                        intent.putExtra("extra_title", RenameStore.displayTitle(requireContext(), item))
                        intent.putExtra("extra_poster", item.posterUrl)
                        startActivity(intent)
                    }
                    // After a rename, rows rebind and the grid refreshes so the new title shows.
                    2 -> RenameDialog.show(requireContext(), item) {
                        railAdapter.notifyDataSetChanged()
                        verticalMediaAdapter.notifyDataSetChanged()
                        gridAdapter.refresh()
                    }
                    3 -> lifecycleScope.launch {
                        togglePosterFavorite(item)
                    }
                    4 -> {
                        // toggle returns the new state, which picks the message.
                        val nowWatched = WatchStateStore.toggle(requireContext(), item)
                        refreshAfterLocalStateChange()
                        DeltaToast.show(requireContext(), uiText(if (nowWatched) R.string.runtime_marked_watched_9cbb86b8 else R.string.runtime_marked_unwatched_7ebde95d), isLong = false)
                    }
                    // Locking or unlocking is allowed only after the access check passes.
                    5 -> lifecycleScope.launch {
                        if (ContentLockStore.ensureAccess(requireActivity(), item)) {
                            togglePosterLock(item)
                            refreshAfterLocalStateChange()
                        }
                    }
                }
            }
            .show()
    }

    /**
     * FOCUS_SCOPE keys every TvFocusMemory save and read on this screen. INLINE_CATEGORY_LIMIT
     * caps the titles fetched for one provider category.
     */
    companion object {
        private const val CLOUD_PRELOAD_TIMEOUT_MS = 12_000L
        private const val FOCUS_SCOPE = "series_home"
        private const val INLINE_CATEGORY_LIMIT = 1000
        private const val TAG = "SeriesFragment"
    }
}
