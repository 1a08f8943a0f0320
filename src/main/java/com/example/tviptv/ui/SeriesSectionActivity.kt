/*
 * Shows a grid of series posters for one of several entry modes picked by the kind extra of the
 * launching intent, with a hero panel that describes the focused poster. onCreate reads the
 * provider credentials once and picks a source from the catalog repository. It passes either a
 * paging flow to start or a fixed list to startSnapshot, and each of these cancels the previous
 * data job, so only one feed drives the grid at a time. Focusing a poster fills the hero from
 * local data and may query the cloud resolve API once per item key; the answers are kept in a map
 * that onStop writes into the local database. Clicks open episodes, a provider variant picker, a
 * nested category screen or details, while long clicks offer per-item actions.
 */
package com.example.tviptv.ui

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.paging.PagingData
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.catalog.CatalogRepository
import com.example.tviptv.catalog.SortMode
import com.example.tviptv.cloud.CloudMediaResolveRequest
import com.example.tviptv.cloud.CloudMediaResolveResponse
import com.example.tviptv.cloud.CloudRailRepository
import com.example.tviptv.cloud.IptvCloudClient
import com.example.tviptv.cloud.IptvCloudConfig
import com.example.tviptv.databinding.ActivityMoviesSectionBinding
import com.example.tviptv.db.CatalogType
import com.example.tviptv.library.ContentType
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.library.LibraryStore
import com.example.tviptv.localization.uiText
import com.example.tviptv.profiles.ContentLockStore
import com.example.tviptv.ui.screens.CategoryAdapter
import com.example.tviptv.ui.screens.LeftPaneItem
import com.example.tviptv.ui.screens.PosterAdapter
import com.example.tviptv.ui.screens.SectionLoadStateController
import com.example.tviptv.ui.util.DeltaToast
import com.example.tviptv.ui.util.RenameDialog
import com.example.tviptv.util.AutoScrollHelper
import com.example.tviptv.util.DisplayTextUtil
import com.example.tviptv.util.MediaTitleNormalizer
import com.example.tviptv.util.RenameStore
import com.example.tviptv.util.TvFocusMemory
import com.example.tviptv.util.WatchStateStore
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import java.util.Locale
import kotlin.math.abs

class SeriesSectionActivity : ResponsiveTvActivity() {

    /**
     * Valid only after onCreate inflates it; internal, so other code in the module that receives
     * this activity can reach the views.
     */
    internal lateinit var binding: ActivityMoviesSectionBinding

    /**
     * The one coroutine currently feeding the grid; start and startSnapshot cancel it before
     * launching its replacement.
     */
    private var dataJob: Job? = null

    /**
     * Read by focusFirstPosterSoon to avoid taking poster focus while the menu is marked visible;
     * showMenu assigns it.
     */
    private var menuVisible: Boolean = false

    /**
     * Key of the item the hero shows; a resolve answer that arrives late is applied to the views
     * only while this still matches its item, so it cannot overwrite a newer poster.
     */
    private var currentHeroKey: String? = null

    /**
     * Copy of the kind extra, set in onCreate before any source loads; used by focusScope, by the
     * focus-save callback and by isCloudCatalogBrowseKind.
     */
    private var currentKind: String = ""

    /**
     * Keys whose resolve request is in flight; each key is removed when its request ends, whether
     * it succeeded or failed.
     */
    private val heroResolving = mutableSetOf<String>()
    /**
     * Keys ever sent for resolving; never cleared while the activity lives, so each item is tried
     * at most once per instance, even after a failed request.
     */
    private val heroResolvedOnce = mutableSetOf<String>()
    /**
     * Resolve answers waiting to be written on onStop, keyed by local series id; a later answer
     * for the same id replaces the earlier one.
     */
    private val deferredHeroMetadata = mutableMapOf<Long, CloudMediaResolveResponse>()

    /**
     * The lambdas route clicks, long clicks and focus into this activity; the item-and-position
     * callback saves the focused poster in TvFocusMemory under focusScope and currentKind for
     * focusFirstPosterSoon, and the view callback recenters the grid.
     */
    internal val posterAdapter = PosterAdapter(
        { onPosterClick(it) },
        { onPosterLongClick(it) },
        { updateHero(it) },
        { item, position -> TvFocusMemory.save(this, focusScope(), currentKind, item.key, position) },
        false,
        { view, _ -> centerFocusedPoster(view) },
        4,
        { false }
    )

    /**
     * Posted so the measurements come from a finished layout. Example: a grid 800 px tall has its
     * centre at 400; a poster with top 600 and height 200 has its centre at 700, so dy is 300 and
     * the grid scrolls down 300 px. Offsets of 10 px or less are ignored.
     */
    private fun centerFocusedPoster(view: View) {
        binding.rv.post {
            val targetCenter = binding.rv.height / 2
            val viewCenter = view.top + view.height / 2
            val dy = viewCenter - targetCenter
            if (abs(dy) > 10) {
                binding.rv.smoothScrollBy(0, dy)
            }
        }
    }

    /**
     * Category tiles launch this activity with FLAG_ACTIVITY_SINGLE_TOP, so from here they arrive
     * as a new intent; setIntent followed by recreate makes onCreate run again and rebuild
     * everything from the new extras.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        recreate()
    }

    override fun onResume() {
        super.onResume()
        // Rebinds every poster each time the screen returns to the foreground, so whatever the
        // adapter reads at bind time is read again.
        posterAdapter.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityMoviesSectionBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.tvBrowserLabel.text = uiText(R.string.runtime_series_40c20d94)
        binding.tvTopHint.text = uiText(R.string.runtime_ok_seasons_long_ok_details_d9583537)
        binding.rv.adapter = posterAdapter
        lifecycleScope.launch {
            // Collects continue-watching changes for as long as lifecycleScope lives;
            // collectLatest cancels an unfinished emit as soon as a newer list arrives.
            LibraryStore.continueFlow(this@SeriesSectionActivity).collectLatest(SeriesPlaybackProgressCollector(this@SeriesSectionActivity)::emit)
        }

        // The controller is attached before any source starts, and the loading state stays up
        // until data or an error replaces it.
        val loadStateController = SectionLoadStateController(binding)
        loadStateController.attach(posterAdapter)
        loadStateController.showLoading()

        // Four columns; the DPAD_LEFT first-column test in setupContentNavigation relies on this
        // span.
        binding.rv.layoutManager = GridLayoutManager(this, 4)
        binding.rv.setHasFixedSize(true)

        binding.rvMenu.layoutManager = LinearLayoutManager(this)
        binding.rvMenu.setHasFixedSize(true)
        binding.rvMenu.itemAnimator = null
        binding.rvMenu.setItemViewCacheSize(32)
        // Lets a category row take focus before the list itself does.
        binding.rvMenu.descendantFocusability = android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS

        // A missing or blank title falls back to the localized series label; a missing kind
        // becomes empty and reaches the else branch below.
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty().ifBlank { uiText(R.string.runtime_series_label) }
        val kind = intent.getStringExtra(EXTRA_KIND).orEmpty()
        currentKind = kind

        binding.tvHeader.text = title
        binding.tvSectionTitle.text = title

        setupContentNavigation()

        showMenu(false)

        // On the first back press the callback disables itself and re-dispatches, so the press
        // falls through to the next handler or to the default finish; it stays disabled
        // afterwards.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                isEnabled = false
                onBackPressedDispatcher.onBackPressed()
            }
        })

        // Exceptions thrown in the load coroutine go to SeriesLoadExceptionHandler, which receives
        // the load state controller.
        val handler = SeriesLoadExceptionHandler(loadStateController, this@SeriesSectionActivity)
        lifecycleScope.launch(handler) {
            // Only the first emitted credentials are used; null shows a no-provider prompt whose
            // action opens ProviderAccountsActivity, and nothing loads.
            val creds = AppPrefs.credsFlow(this@SeriesSectionActivity).first()
            if (creds == null) {
                loadStateController.showNoProvider(
                    uiText(R.string.runtime_no_provider_configured),
                    uiText(R.string.runtime_no_provider_message),
                    uiText(R.string.runtime_open_providers)
                ) { startActivity(Intent(this@SeriesSectionActivity, ProviderAccountsActivity::class.java)) }
                return@launch
            }
            val repo = ServiceLocator.getCatalogRepository(this@SeriesSectionActivity, creds)

            // Each branch sets the titles and menu visibility and then starts exactly one grid
            // source.
            when (kind) {
                KIND_PROVIDER_CATEGORIES_GRID -> {
                    binding.rvMenu.visibility = View.GONE
                    showMenu(false)
                    binding.tvHeader.text = title
                    binding.tvSectionTitle.text = uiText(R.string.runtime_all_6a720856)
                    // Shows up to 100 series category tiles as a fixed list.
                    startSnapshot(repo.categoryTiles(CatalogType.SERIES, 100))
                }

                KIND_PROVIDER_MATCHES -> {
                    binding.rvMenu.visibility = View.GONE
                    showMenu(false)

                    val searchTitle = intent.getStringExtra(EXTRA_MATCH_TITLE).orEmpty().ifBlank { title }
                    // A missing year arrives as 0 and is passed on unchanged.
                    val year = intent.getIntExtra(EXTRA_MATCH_YEAR, 0)
                    binding.tvHeader.text = searchTitle
                    binding.tvSectionTitle.text = uiText(R.string.runtime_available_from_provider_b287fede)

                    // Up to 120 matches; an empty result is still submitted, which empties the
                    // grid, and a toast names the searched title.
                    val snapshot = repo.findSeriesMatchesSmart(searchTitle, year, 120)
                    startSnapshot(snapshot)
                    if (snapshot.isEmpty()) {
                        DeltaToast.show(this@SeriesSectionActivity, uiText(R.string.runtime_this_title_is_not_available_from_the_e1eb3ca3, searchTitle), true)
                    }
                }

                KIND_PROVIDER_CATEGORY -> {
                    binding.rvMenu.visibility = View.GONE
                    showMenu(false)

                    val catId = intent.getLongExtra(EXTRA_CATEGORY_ID, 0L)
                    // A missing or non-positive category id falls back to every series, most
                    // recent first.
                    if (catId <= 0L) {
                        start(repo.seriesAllPager("", SortMode.RECENT))
                    } else {
                        binding.tvHeader.text = title
                        binding.tvSectionTitle.text = title

                        repo.markCategoryUsed(CatalogType.SERIES, catId)
                        start(repo.seriesPager(catId, "", SortMode.RECENT))
                        // The refresh runs in its own coroutine, so the pager starts without
                        // waiting for it.
                        lifecycleScope.launch { refreshCategorySeries(repo, catId) }
                    }
                }

                KIND_PROVIDER_DEFAULT -> {
                    binding.rvMenu.visibility = View.VISIBLE
                    repo.ensureCategoriesLoaded(CatalogType.SERIES)
                    val cats = repo.listCategories(CatalogType.SERIES)

                    // Every menu starts with the built-in all entry. Each category whose id parses
                    // to a positive Long follows; for example, ids "12" stays while "abc" and "0"
                    // are skipped.
                    val menu = buildList {
                        add(LeftPaneItem("all", uiText(R.string.runtime_all_series), LeftPaneItem.Kind.BUILTIN))
                        for (c in cats) {
                            val id = c.categoryId.toLongOrNull() ?: continue
                            if (id <= 0L) continue
                            add(LeftPaneItem(id.toString(), c.categoryName, LeftPaneItem.Kind.CATEGORY))
                        }
                    }
                    val menuAdapterLocal = CategoryAdapter({ item ->
                        lifecycleScope.launch { onMenuItemSelected(item, repo) }
                    })
                    binding.rvMenu.adapter = menuAdapterLocal
                    menuAdapterLocal.submit(menu)
                    showMenu(true, focusMenu = true)

                    // Target choice: the menu entry whose id equals the saved category. Otherwise,
                    // with no local series, the first real category; otherwise the first entry,
                    // which is all. Example: with nothing saved and zero local media, the first
                    // category opens. If the menu holds only all, the target is null and nothing
                    // starts.
                    val lastCat = AppPrefs.lastSeriesCategoryFlow(this@SeriesSectionActivity).first().trim()
                    val noLocalMedia = repo.countLocalMedia(CatalogType.SERIES) <= 0
                    // Without local media the first real category is preferred over "all".
                    val target = menu.firstOrNull { it.id == lastCat }
                        ?: if (noLocalMedia) menu.firstOrNull { it.kind == LeftPaneItem.Kind.CATEGORY } else menu.firstOrNull()
                    target ?: return@launch

                    if (target.id == "all") {
                        binding.tvSectionTitle.text = target.title
                        start(repo.seriesAllPager("", SortMode.RECENT))
                        return@launch
                    }

                    // A target id that is not a positive number ends the load with nothing
                    // started.
                    val catId = target.id.toLongOrNull() ?: 0L
                    if (catId <= 0L) return@launch

                    binding.tvSectionTitle.text = target.title
                    repo.markCategoryUsed(CatalogType.SERIES, catId)
                    start(repo.seriesPager(catId, "", SortMode.RECENT))
                    // Refreshes the chosen category in the background while the pager already
                    // runs.
                    lifecycleScope.launch { SeriesCategoryRefreshById(repo, catId, this@SeriesSectionActivity).run() }
                }
                KIND_LOCAL_LIST -> {
                    binding.rvMenu.visibility = View.GONE
                    showMenu(false)

                    val listKey = intent.getStringExtra(EXTRA_LOCAL_LIST).orEmpty()
                    // Both lists are read once, whatever the key, and filtered to series.
                    val favs = LibraryStore.favoritesFlow(this@SeriesSectionActivity).first()
                        .filter { it.type == ContentType.SERIES }
                    val recent = LibraryStore.recentFlow(this@SeriesSectionActivity).first()
                        .filter { it.type == ContentType.SERIES }
                    // Watched merges recent before favorites, so distinctBy keeps the recent copy
                    // of an item that appears in both, then keeps only watched items. An unknown
                    // key gives an empty grid.
                    val items = when (listKey) {
                        "favorites" -> favs
                        "recent" -> recent
                        "watched" -> (recent + favs)
                            .distinctBy { it.key }
                            .filter { WatchStateStore.isWatched(this@SeriesSectionActivity, it) }
                        else -> emptyList()
                    }
                    binding.tvSectionTitle.text = title
                    startSnapshot(items)
                }
                KIND_TMDB_POPULAR, KIND_TMDB_TOP_RATED, KIND_TMDB_AIRING_TODAY, KIND_CLOUD_RAIL, KIND_TMDB_ON_THE_AIR, KIND_TMDB_TRENDING -> {
                    binding.rvMenu.visibility = View.GONE
                    showMenu(false)

                    val providedRailKey = intent.getStringExtra(EXTRA_RAIL_KEY).orEmpty()
                    // Cloud rails use the key from the intent, or popular when it is blank; any
                    // other kind in this branch not listed below also maps to popular.
                    val railKey = when (kind) {
                        KIND_TMDB_TOP_RATED -> "top_rated"
                        KIND_TMDB_AIRING_TODAY -> "airing_today"
                        KIND_CLOUD_RAIL -> providedRailKey.ifBlank { "popular" }
                        KIND_TMDB_ON_THE_AIR -> "on_the_air"
                        KIND_TMDB_TRENDING -> "trending"
                        else -> "popular"
                    }

                    binding.tvHeader.text = title
                    binding.tvSectionTitle.text = CloudRailRepository.railTitle(this@SeriesSectionActivity, "series", railKey)

                    // Up to 200 cloud items. When none come back, the fast provider preview is
                    // shown instead and SeriesRailLoader retries the rail in the background.
                    val snapshot = repo.cloudSeriesRailItems(railKey, 200)
                    startSnapshot(snapshot.ifEmpty { repo.seriesFastRailPreview(railKey, 200) })
                    if (snapshot.isEmpty()) {
                        lifecycleScope.launch { preloadRailItems(repo, railKey) }
                    }
                }
                else -> {
                    // Reached for unknown kinds, including the empty default: every series, most
                    // recent first, with no menu.
                    binding.rvMenu.visibility = View.GONE
                    start(repo.seriesAllPager("", SortMode.RECENT))
                    showMenu(false)
                }
            }
        }
    }

    /**
     * The year is included only when positive, and the rating only when positive, formatted with
     * one decimal under Locale.US so the separator is a dot. The series label always comes last.
     * Example: year 2019 and rating 8.26 give "2019 • ★ 8.3 • " plus the label; null year and
     * rating 0.0 give the label alone.
     */
    private fun heroMetaLine(year: Int?, rating: Double?): String {
        val parts = mutableListOf<String>()
        year?.takeIf { it > 0 }?.let { parts += it.toString() }
        rating?.takeIf { it > 0.0 }?.let { parts += "★ ${String.format(Locale.US, "%.1f", it)}" }
        parts += uiText(R.string.runtime_series_label)
        return parts.joinToString(" • ")
    }

    private fun applyHeroGenres(genres: List<String>) {
        // Trims, drops blanks, dedupes and keeps at most five. Example: [" Drama", "Drama", ""]
        // gives "Drama". An empty result hides the view.
        val clean = genres.mapNotNull { it.trim().takeIf(String::isNotBlank) }
            .distinct()
            .take(5)
            .joinToString(" • ")
        binding.tvHeroGenre.text = clean
        binding.tvHeroGenre.visibility = if (clean.isBlank()) View.GONE else View.VISIBLE
    }

    private fun refreshHeroOverviewAutoScroll() {
        AutoScrollHelper.start(binding.svHeroOverview)
    }

    private fun setupContentNavigation() {
        // Only key-down events are handled; returning false leaves the key to normal focus search
        // and back handling.
        binding.rv.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                // Back is consumed here only while the menu list is visible; otherwise it reaches
                // the back dispatcher callback.
                KeyEvent.KEYCODE_BACK -> {
                    if (binding.rvMenu.visibility != View.VISIBLE) return@setOnKeyListener false
                    showMenu(true, focusMenu = true)
                    true
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    val focused = currentFocus ?: return@setOnKeyListener false
                    val holder = binding.rv.findContainingViewHolder(focused) ?: return@setOnKeyListener false
                    // Position 0, multiples of 4 and NO_POSITION (-1) count as the first column.
                    // For example, 8 is in the first column and 9 is not.
                    val firstColumn = holder.bindingAdapterPosition.let { it <= 0 || it % 4 == 0 }
                    if (!firstColumn || binding.rvMenu.visibility != View.VISIBLE) return@setOnKeyListener false
                    showMenu(true, focusMenu = true)
                    true
                }
                else -> false
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Writes the resolve answers gathered while browsing once the screen is no longer visible.
        flushDeferredHeroMetadata()
    }

    private fun deferResolvedHeroMetadata(localId: Long, meta: CloudMediaResolveResponse) {
        deferredHeroMetadata[localId] = meta
    }

    private fun flushDeferredHeroMetadata() {
        // Copies and clears the map before launching, so answers that arrive during the write stay
        // queued for the next flush instead of being dropped or written twice.
        val pending = deferredHeroMetadata.toMap()
        if (pending.isEmpty()) return
        deferredHeroMetadata.clear()
        lifecycleScope.launch {
            // NonCancellable lets the write finish even when lifecycleScope is cancelled as the
            // activity is destroyed. Without credentials, the copied entries are discarded.
            withContext(NonCancellable) {
                val creds = AppPrefs.credsFlow(this@SeriesSectionActivity).first() ?: return@withContext
                val repo = ServiceLocator.getCatalogRepository(this@SeriesSectionActivity, creds)
                pending.forEach { (localId, meta) ->
                    runCatching { repo.applyResolvedDetailsToLocalDb(ContentType.SERIES, localId, meta) }
                }
            }
        }
    }

    /**
     * Hides the menu container, marks the menu as not visible and restores the top hint text.
     */
    internal fun showMenu(show: Boolean, focusMenu: Boolean = false) {
        menuVisible = false
        binding.menuContainer.visibility = View.GONE
        binding.tvTopHint.text = uiText(R.string.runtime_ok_seasons_long_ok_details_d9583537)
    }

    private fun focusMenuSoon() {
        binding.rvMenu.post {
            val lm = binding.rvMenu.layoutManager as? LinearLayoutManager
            val firstVisible = lm?.findFirstVisibleItemPosition()?.takeIf { it != RecyclerView.NO_POSITION } ?: 0
            val focused = currentFocus
            val focusedPos = if (focused != null && focused !== binding.rvMenu && isDescendantOf(binding.rvMenu, focused)) {
                binding.rvMenu.getChildAdapterPosition(focused).takeIf { it != RecyclerView.NO_POSITION }
            } else {
                null
            }
            val currentPos = focusedPos ?: firstVisible

            val menuAdapterLocal = binding.rvMenu.adapter as? CategoryAdapter
            if (menuAdapterLocal?.requestFocusAt(binding.rvMenu, currentPos) == true) return@post
            binding.rvMenu.requestFocus()
        }
    }

    /**
     * Walks up the parent chain; true when child is parent itself or sits inside it. A null child
     * gives false, and the walk stops at the first parent that is not a View.
     */
    private fun isDescendantOf(parent: View, child: View?): Boolean {
        var v = child
        while (v != null) {
            if (v === parent) return true
            val p = v.parent
            v = p as? View
        }
        return false
    }

    private suspend fun onMenuItemSelected(item: LeftPaneItem, repo: CatalogRepository) {
        seriesMenuSelection(item, this, repo)
    }

    // Refreshes the category's series in the background and reloads the grid.
    private suspend fun refreshCategorySeries(repo: CatalogRepository, categoryId: Long) {
        SeriesCategoryRefresh(repo, categoryId, this).run()
    }

    // Retries the rail after an empty first answer and shows it once items arrive.
    private suspend fun preloadRailItems(repo: CatalogRepository, railKey: String) {
        SeriesRailLoader(repo, railKey, this).run()
    }

    /**
     * Fills the hero synchronously from the local item, clearing genres and using a browse hint
     * when the overview is blank. It then asks resolveHeroFromTmdbProxy for richer data.
     */
    private fun updateHero(item: LibraryItem) {
        currentHeroKey = item.key
        binding.tvHeroTitle.text = RenameStore.displayTitle(this, item)
        binding.tvHeroMeta.text = heroMetaLine(year = item.year, rating = item.rating)
        applyHeroGenres(emptyList())

        val ov = item.overview
        binding.tvHeroOverview.text = if (ov.isNullOrBlank()) uiText(R.string.runtime_open_series_to_browse_seasons_episodes) else ov

        val ivHeroPoster = binding.ivHeroPoster
        Coil.imageLoader(ivHeroPoster.context)
            .enqueue(ImageRequest.Builder(ivHeroPoster.context).data(item.posterUrl).target(ivHeroPoster).build())

        binding.tvHeroFooter.text = uiText(R.string.runtime_ok_to_open_seasons_long_ok_for_60f03490)

        refreshHeroOverviewAutoScroll()
        resolveHeroFromTmdbProxy(item)
    }

    /**
     * Skips when cloud access is disabled, when the item already has a metadata timestamp, or when
     * the key was tried before. The key is marked as tried before the request, so refocusing the
     * same poster does not send it again.
     */
    private fun resolveHeroFromTmdbProxy(item: LibraryItem) {
        if (!IptvCloudConfig.ENABLED) return
        if (item.metadataUpdatedAt != null || item.key in heroResolvedOnce) return
        heroResolvedOnce += item.key
        if (!heroResolving.add(item.key)) return

        lifecycleScope.launch {
            val resolved = runCatching {
                // The request uses the cleaned title, or the full display title when cleaning
                // leaves nothing, and the item's year, or else the parsed year.
                val parsed = MediaTitleNormalizer.parse(RenameStore.displayTitle(this@SeriesSectionActivity, item))
                val searchTitle = parsed.cleanTitle.ifBlank { RenameStore.displayTitle(this@SeriesSectionActivity, item) }
                IptvCloudClient.api(this@SeriesSectionActivity).resolveMedia(
                    IptvCloudConfig.APP_KEY,
                    CloudMediaResolveRequest(
                        providerTitle = searchTitle,
                        type = "series",
                        year = item.year ?: parsed.year,
                        tmdbId = item.tmdbId?.toLong()
                    )
                )
            }.getOrElse {
                // A failed request clears the in-flight mark; the key stays in heroResolvedOnce,
                // so the item is not retried.
                heroResolving -= item.key
                return@launch
            }

            try {
            // The views change only while the hero still shows this item and the answer has at
            // least one of a TMDB id, an overview or a poster.
            if (currentHeroKey == item.key && !(
                    resolved.tmdbId == null &&
                        resolved.overview.isNullOrBlank() &&
                        resolved.poster.isNullOrBlank()
                    )
            ) {
                // Title preference: TMDB title, then the resolved title, then the local display
                // title. Year and rating likewise prefer the answer over the item.
                val title = resolved.tmdbTitle?.trim().orEmpty()
                    .ifBlank { resolved.title?.trim().orEmpty() }
                    .ifBlank { RenameStore.displayTitle(this@SeriesSectionActivity, item) }
                val year = resolved.year ?: item.year
                val rating = resolved.rating ?: item.rating
                binding.tvHeroTitle.text = DisplayTextUtil.titleWithYear(title, year)
                binding.tvHeroMeta.text = heroMetaLine(year = year, rating = rating)
                applyHeroGenres(resolved.genres)
                resolved.overview?.trim().orEmpty().takeIf { it.isNotBlank() }?.let {
                    binding.tvHeroOverview.text = it
                    refreshHeroOverviewAutoScroll()
                }
                val poster = resolved.poster?.trim().orEmpty()
                // The resolved poster replaces the hero image only when the local item had no
                // poster URL.
                if (item.posterUrl.isNullOrBlank() && poster.isNotBlank()) {
                    val ivHeroPoster = binding.ivHeroPoster
                    Coil.imageLoader(ivHeroPoster.context)
                        .enqueue(ImageRequest.Builder(ivHeroPoster.context).data(poster).target(ivHeroPoster).build())
                }
            }
            // Queued for the database whether or not the hero still showed this item when the
            // answer arrived.
            deferResolvedHeroMetadata(item.id, resolved)
            } catch (_: Throwable) {
                // Failures while refreshing the hero are ignored.
            }
            // Reached after success and after a caught failure alike.
            heroResolving -= item.key
        }
    }

    private fun isCloudCatalogBrowseKind(): Boolean {
        // Poster clicks in these kinds go to the provider variant picker even for items that are
        // not cloud items.
        return currentKind == KIND_CLOUD_RAIL ||
            currentKind == KIND_TMDB_POPULAR ||
            currentKind == KIND_TMDB_TOP_RATED ||
            currentKind == KIND_TMDB_TRENDING ||
            currentKind == KIND_TMDB_ON_THE_AIR
    }

    private fun onPosterClick(item: LibraryItem) {
        // Category tiles open this activity in single-category mode with SINGLE_TOP, which arrives
        // through onNewIntent. Cloud items and cloud browse screens go to the variant picker, and
        // everything else opens episodes.
        if (item.key.startsWith("CATEGORY_SERIES:")) {
            startActivity(
                Intent(this, SeriesSectionActivity::class.java)
                    .putExtra(EXTRA_TITLE, RenameStore.displayTitle(this, item))
                    .putExtra(EXTRA_KIND, KIND_PROVIDER_CATEGORY)
                    .putExtra(EXTRA_CATEGORY_ID, item.id)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            )
            return
        }
        if (CloudRailRepository.isCloudItem(item) || isCloudCatalogBrowseKind()) {
            showProviderSeriesVariants(item)
            return
        }
        openProviderSeries(item)
    }

    private fun openProviderSeries(item: LibraryItem) {
        // Locked items go through ContentLockStore.ensureAccess first and reopen only when it
        // grants access.
        if (ContentLockStore.isLocked(this, item)) {
            lifecycleScope.launch {
                if (ContentLockStore.ensureAccess(this@SeriesSectionActivity, item)) openProviderSeries(item)
            }
            return
        }
        // These extra keys must match the ones EpisodesActivity reads; the item is recorded as
        // recent after the screen starts.
        val i = Intent(this, EpisodesActivity::class.java)
            .putExtra("extra_series_id", item.id)
            .putExtra("extra_series_title", RenameStore.displayTitle(this, item))
            .putExtra("extra_poster_url", item.posterUrl)
        startActivity(i)
        lifecycleScope.launch { LibraryStore.addRecent(this@SeriesSectionActivity, item) }
    }

    private fun showProviderSeriesVariants(item: LibraryItem) {
        lifecycleScope.launch {
            val creds = AppPrefs.credsFlow(this@SeriesSectionActivity).first() ?: return@launch
            val repo = ServiceLocator.getCatalogRepository(this@SeriesSectionActivity, creds)
            DeltaToast.show(this@SeriesSectionActivity, uiText(R.string.runtime_searching_the_provider_b4472f10), false)
            // Searches the provider for entries matching the cloud title. No result gives a toast;
            // otherwise a dialog lists each variant by display title.
            val variants = repo.findSeriesVariantsForCloudTitleSmart(item)
            if (variants.isEmpty()) {
                DeltaToast.show(this@SeriesSectionActivity, uiText(R.string.runtime_this_title_is_not_available_from_the_84c740ba), false)
                return@launch
            }
            val labels = variants.map { RenameStore.displayTitle(this@SeriesSectionActivity, it) }.toTypedArray()
            AlertDialog.Builder(this@SeriesSectionActivity)
                .setTitle(RenameStore.displayTitle(this@SeriesSectionActivity, item))
                .setItems(labels) { _, index -> openProviderSeries(variants[index]) }
                .setNegativeButton(uiText(R.string.runtime_info_4b631f69)) { _, _ -> openInfo(item) }
                .show()
        }
    }

    private fun openInfo(item: LibraryItem) {
        startActivity(
            Intent(this, DetailsActivity::class.java).apply {
                putExtra("extra_type", item.type.name)
                putExtra("extra_id", item.id)
                putExtra("extra_key", item.key)
                putExtra("extra_title", RenameStore.displayTitle(this@SeriesSectionActivity, item))
                putExtra("extra_poster", item.posterUrl)
                putExtra("extra_overview", item.overview)
                // Year, rating and TMDB id are added only when present, so DetailsActivity finds
                // them absent rather than holding a placeholder.
                item.year?.let { putExtra("extra_year", it) }
                item.rating?.let { putExtra("extra_rating", it) }
                item.tmdbId?.let { putExtra("extra_tmdb_id", it) }
            }
        )
    }

    private fun onPosterLongClick(item: LibraryItem) {
        // Cloud items skip the action menu and open details directly.
        if (CloudRailRepository.isCloudItem(item)) {
            openInfo(item)
            return
        }
        val isWatched = WatchStateStore.isWatched(this, item)
        val watchLabel = uiText(if (isWatched) R.string.runtime_mark_unwatched else R.string.runtime_mark_watched)
        val lockLabel = uiText(if (ContentLockStore.isLocked(this, item)) R.string.runtime_unlock_content else R.string.runtime_lock_content)
        AlertDialog.Builder(this)
            .setTitle(RenameStore.displayTitle(this, item))
            .setItems(arrayOf(uiText(R.string.runtime_open), uiText(R.string.runtime_info_4b631f69), uiText(R.string.runtime_rename_d3f4cb89), uiText(R.string.runtime_add_remove_favorite), watchLabel, lockLabel)) { _, which ->
                when (which) {
                    0 -> onPosterClick(item)
                    1 -> openInfo(item)
                    // After a rename the grid is rebound, and the hero is rebuilt if it shows this
                    // item.
                    2 -> RenameDialog.show(this, item) {
                        posterAdapter.refresh()
                        if (currentHeroKey == item.key) updateHero(item)
                    }
                    3 -> lifecycleScope.launch { toggleFavorite(item) }
                    4 -> {
                        // toggle returns the new watched state, which picks the toast text.
                        val watched = WatchStateStore.toggle(this, item)
                        posterAdapter.refresh()
                        if (currentHeroKey == item.key) updateHero(item)
                        DeltaToast.show(this, uiText(if (watched) R.string.runtime_marked_watched_9cbb86b8 else R.string.runtime_marked_unwatched_7ebde95d), false)
                    }
                    5 -> lifecycleScope.launch { toggleLock(item) }
                }
            }
            .show()
    }

    private suspend fun toggleFavorite(item: LibraryItem) {
        favoriteToggleAction(this, item)
    }

    private suspend fun toggleLock(item: LibraryItem) {
        contentLockToggleAction(this, item)
        // Rebinds the grid after the toggle so the lock state shows.
        posterAdapter.refresh()
    }

    private fun focusScope(): String {
        val kind = currentKind
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        val category = intent.getLongExtra(EXTRA_CATEGORY_ID, 0L).toString()
        val railKey = intent.getStringExtra(EXTRA_RAIL_KEY).orEmpty()
        // Scope key built from kind, title, category id and rail key. For example,
        // "provider_category|Drama|12|" is hashed into "series_section_" plus the hash, so screens
        // opened with the same extras share saved focus.
        return "series_section_" + listOf(kind, title, category, railKey).joinToString("|").hashCode()
    }

    internal fun start(flow: Flow<PagingData<LibraryItem>>) {
        // Cancels the previous source so a stale pager or list cannot submit after the new one.
        dataJob?.cancel()
        dataJob = lifecycleScope.launch { seriesPagingStart(flow, this@SeriesSectionActivity) }
    }

    internal fun startSnapshot(items: List<LibraryItem>) {
        dataJob?.cancel()
        dataJob = lifecycleScope.launch { seriesSnapshotSubmit(this@SeriesSectionActivity, items) }
    }

    internal fun focusFirstPosterSoon() {
        // Waits 180 ms for the grid to lay out. It leaves focus alone while the menu is marked
        // shown, or when focus already sits on a child inside the menu or the grid. Otherwise it
        // restores the saved key and position and falls back to focusing the grid itself.
        binding.rv.postDelayed({
            if (menuVisible && binding.menuContainer.visibility == View.VISIBLE) return@postDelayed
            val focused = currentFocus
            if (focused !== binding.rvMenu && isDescendantOf(binding.rvMenu, focused)) return@postDelayed
            if (focused !== binding.rv && isDescendantOf(binding.rv, focused)) return@postDelayed
            val memory = TvFocusMemory.read(this, focusScope())
            if (!posterAdapter.requestFocus(binding.rv, memory.itemKey, memory.position)) binding.rv.requestFocus()
        }, 180)
    }

    companion object {

        /**
         * Extra keys shared with callers that start this activity.
         */
        const val EXTRA_TITLE = "title"
        const val EXTRA_KIND = "kind"

        const val EXTRA_CATEGORY_ID = "category_id"
        const val EXTRA_MATCH_TITLE = "matchTitle"
        const val EXTRA_MATCH_YEAR = "matchYear"
        const val EXTRA_RAIL_KEY = "railKey"
        const val EXTRA_LOCAL_LIST = "extra_local_list"

        /**
         * Kind values that pick the onCreate branch; any other value gets the all-series grid.
         */
        const val KIND_PROVIDER_DEFAULT = "provider_default"
        const val KIND_PROVIDER_CATEGORIES_GRID = "provider_categories_grid"
        const val KIND_PROVIDER_MATCHES = "provider_matches"
        const val KIND_PROVIDER_CATEGORY = "provider_category"
        const val KIND_TMDB_POPULAR = "tmdb_popular"
        const val KIND_TMDB_TOP_RATED = "tmdb_top_rated"
        const val KIND_TMDB_AIRING_TODAY = "tmdb_airing_today"
        const val KIND_TMDB_ON_THE_AIR = "tmdb_on_the_air"
        const val KIND_TMDB_TRENDING = "tmdb_trending"
        const val KIND_CLOUD_RAIL = "cloud_rail"
        const val KIND_LOCAL_LIST = "local_list"
    }
}
