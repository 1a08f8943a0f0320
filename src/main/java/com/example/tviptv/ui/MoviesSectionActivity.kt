/*
 * Shows a grid of movie posters for one section, chosen by the kind extra of the launching intent.
 * The posters come from provider catalog pagers, fixed snapshot lists, TMDB discover paging or
 * local library lists. onCreate reads the credentials, picks a data source by kind and, for some
 * kinds, fills a left list of categories or years whose selections call loadProvider or loadYear.
 * The loads started here go through startCollect or startSnapshot, which cancel the previous
 * dataJob so only one feed reaches the shared PosterAdapter. Focusing a poster fills the hero
 * panel from local data, then from the cloud resolve service; those responses wait in
 * deferredHeroMetadata until onStop writes them to the local database.
 */
package com.example.tviptv.ui

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.paging.Pager
import androidx.paging.PagingData
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.catalog.CatalogPaging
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
import com.example.tviptv.tmdb.TmdbClient
import com.example.tviptv.tmdb.TmdbGenre
import com.example.tviptv.tmdb.TmdbLanguage
import com.example.tviptv.ui.screens.CategoryAdapter
import com.example.tviptv.ui.screens.LeftPaneItem
import com.example.tviptv.ui.screens.PosterAdapter
import com.example.tviptv.ui.screens.SectionLoadStateController
import com.example.tviptv.ui.screens.TmdbResolvedPagingSource
import com.example.tviptv.ui.util.DeltaToast
import com.example.tviptv.ui.util.RenameDialog
import com.example.tviptv.util.AutoScrollHelper
import com.example.tviptv.util.DisplayTextUtil
import com.example.tviptv.util.MediaTitleNormalizer
import com.example.tviptv.util.RenameStore
import com.example.tviptv.util.TvFocusMemory
import com.example.tviptv.util.WatchStateStore
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One screen instance serves every section kind, so most state below is set once per onCreate and
 * reset by recreate() when a new intent arrives.
 */
class MoviesSectionActivity : ResponsiveTvActivity() {

    private lateinit var binding: ActivityMoviesSectionBinding

    /**
     * Job feeding the poster adapter, replaced by startCollect and startSnapshot so two sources
     * never write into the grid at once.
     */
    private var dataJob: Job? = null
    /**
     * Job running the main setup coroutine in onCreate, which reads credentials and picks the data
     * source.
     */
    private var collectJob: Job? = null
    /**
     * Kept so onResume can rebind posters after returning from another screen.
     */
    private var posterAdapter: PosterAdapter? = null
    /**
     * Read by focusFirstPosterSoon to skip restoring poster focus while the left menu is shown.
     */
    private var menuVisible = false
    /**
     * Key of the item the hero panel shows. Async hero resolves and dialog actions compare against
     * it before touching the hero views.
     */
    private var currentHeroKey: String? = null
    /**
     * Kind extra from the intent. focusScope and isCloudCatalogBrowseKind use it after onCreate.
     */
    private var currentKind: String = ""
    /**
     * Keys with a cloud resolve request in flight. Adding to the set doubles as a guard against a
     * second concurrent request for the same key.
     */
    private val heroResolving = mutableSetOf<String>()
    /**
     * Keys already tried once in this activity instance. They are never tried again, even if the
     * first attempt failed.
     */
    private val heroResolvedOnce = mutableSetOf<String>()
    /**
     * Resolved cloud metadata keyed by local item id, held until onStop writes it. A later
     * response for the same id replaces the earlier one.
     */
    private val deferredHeroMetadata = mutableMapOf<Long, CloudMediaResolveResponse>()
    private var cachedGenres: List<TmdbGenre> = emptyList()
    private var cachedLanguages: List<TmdbLanguage> = emptyList()
    var menuEverUsed = false

    companion object {
        /**
         * Values of EXTRA_KIND. The when in onCreate branches on these; any other value only shows
         * an unknown-section toast.
         */
        const val KIND_PROVIDER_ALL           = "PROVIDER_ALL"
        const val KIND_PROVIDER_YEAR          = "PROVIDER_YEAR"
        const val KIND_PROVIDER_DECADE        = "PROVIDER_DECADE"
        const val KIND_PROVIDER_CATEGORY      = "PROVIDER_CATEGORY"
        const val KIND_PROVIDER_CATEGORIES_GRID = "PROVIDER_CATEGORIES_GRID"
        const val KIND_PROVIDER_SEARCH        = "PROVIDER_SEARCH"
        const val KIND_PROVIDER_MATCHES       = "PROVIDER_MATCHES"
        const val KIND_TMDB_DISCOVER          = "TMDB_DISCOVER"
        const val KIND_TMDB_POPULAR           = "TMDB_POPULAR"
        const val KIND_TMDB_TOP               = "TMDB_TOP"
        const val KIND_TMDB_NOW               = "TMDB_NOW"
        const val KIND_TMDB_UPCOMING          = "TMDB_UPCOMING"
        const val KIND_TMDB_TRENDING          = "TMDB_TRENDING"
        const val KIND_CLOUD_RAIL             = "CLOUD_RAIL"
        const val KIND_LOCAL_LIST             = "local_list"

        /**
         * Intent extra keys read in onCreate and focusScope. The play method uses them too when it
         * opens a category drill-down.
         */
        const val EXTRA_TITLE       = "title"
        const val EXTRA_KIND        = "kind"
        const val EXTRA_QUERY       = "query"
        const val EXTRA_YEAR        = "year"
        const val EXTRA_YEAR_MIN    = "yearMin"
        const val EXTRA_YEAR_MAX    = "yearMax"
        const val EXTRA_MATCH_TITLE = "matchTitle"
        const val EXTRA_MATCH_YEAR  = "matchYear"
        const val EXTRA_CATEGORY_ID = "category_id"
        const val EXTRA_RAIL_KEY    = "railKey"
        const val EXTRA_GENRE_ID    = "genreId"
        const val EXTRA_LANG_CODE   = "langCode"
        const val EXTRA_DATE_GTE    = "dateGte"
        const val EXTRA_DATE_LTE    = "dateLte"
        const val EXTRA_LOCAL_LIST  = "extra_local_list"
    }

    /**
     * Selects which left-pane list onCreate builds. It is derived from the kind and, for TMDB
     * discover, from the language code, genre id or title wording.
     */
    private enum class MenuMode { NONE, PROVIDER_CATS, YEARS, GENRES, LANGUAGES }

    /**
     * Scrolls the grid so the focused poster sits near its vertical middle. Example: grid height
     * 1000 gives target 500; a view with top 700 and height 300 has center 850, so the grid
     * scrolls by 350. Offsets of 10 px or less are ignored to avoid jitter.
     */
    private fun centerFocusedPoster(v: View) {
        // Posted so the measurement runs after layout, when top and height reflect the focused
        // view's final position.
        binding.rv.post {
            val target = binding.rv.height / 2
            val center = v.top + (v.height / 2)
            val delta = center - target
            if (kotlin.math.abs(delta) > 10) binding.rv.smoothScrollBy(0, delta)
        }
    }

    /**
     * Builds the key under which TvFocusMemory stores the last focused poster, so each distinct
     * section remembers its own focus. Example: kind PROVIDER_CATEGORY, title Action, category 12
     * and no rail join to "PROVIDER_CATEGORY|Action|12|", whose hash is appended to the prefix.
     * The title comes raw from the intent, without the fallback label onCreate uses.
     */
    private fun focusScope(): String {
        val rail = intent.getStringExtra(EXTRA_RAIL_KEY).orEmpty()
        val categoryId = intent.getLongExtra(EXTRA_CATEGORY_ID, 0L).toString()
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        return "movies_section_" + listOf(currentKind, title, categoryId, rail).joinToString("|").hashCode()
    }

    /**
     * With FLAG_ACTIVITY_SINGLE_TOP, opening a category from this screen lands here instead of
     * creating a new activity.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent must come before recreate so the rebuilt onCreate reads the new extras rather
        // than the old ones.
        setIntent(intent)
        recreate()
    }

    /**
     * Rebinds every bound poster so changes made on other screens, such as watched state, renames
     * or progress, appear on return.
     */
    override fun onResume() {
        super.onResume()
        posterAdapter?.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMoviesSectionBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A blank or missing title falls back to the generic movies label. The raw title is still
        // used for focusScope.
        val title = intent.getStringExtra(EXTRA_TITLE)?.takeIf { it.isNotBlank() } ?: uiText(R.string.runtime_movies_label)
        val kind  = intent.getStringExtra(EXTRA_KIND) ?: ""
        currentKind = kind
        binding.tvHeader.text = title
        binding.tvSectionTitle.text = title
        binding.tvBrowserLabel.text = uiText(R.string.runtime_movies_d301bc43)
        binding.tvTopHint.text = uiText(R.string.runtime_ok_play_long_ok_options_a1c0a790)

        // Set up the Movies Show More grid with a stable 4-column TV layout.
        binding.rv.layoutManager = GridLayoutManager(this, 4)
        binding.rv.setHasFixedSize(true)

        // Positional callbacks, in order: OK plays, long press opens options, focus updates the
        // hero, focus is saved to TvFocusMemory with its position, then focus recenters the grid.
        // The column count 4 matches the grid layout above.
        val adapter = PosterAdapter(
            { play(it) },
            { longMenu(it) },
            { updateHero(it, "Movie") },
            { item, pos ->
                TvFocusMemory.save(this@MoviesSectionActivity, focusScope(), currentKind, item.key, pos)
            },
            false,
            { view, _ -> centerFocusedPoster(view) },
            4,
            { false }
        ).also { posterAdapter = it }

        binding.rv.adapter = adapter
        // Playback progress from the continue list is pushed into the adapter. collectLatest drops
        // an unfinished update when a newer list arrives.
        lifecycleScope.launch {
            LibraryStore.continueFlow(this@MoviesSectionActivity).collectLatest(MoviesSectionActivityPlaybackProgress(adapter)::invoke)
        }

        // The controller watches the adapter and starts in the loading state, before any data
        // source is chosen.
        val loadStateController = SectionLoadStateController(binding)
        loadStateController.attach(adapter)
        loadStateController.showLoading()

        // Left menu for categories or years
        binding.rvMenu.layoutManager = LinearLayoutManager(this)
        binding.rvMenu.setHasFixedSize(true)
        binding.rvMenu.itemAnimator = null
        binding.rvMenu.setItemViewCacheSize(32)
        binding.rvMenu.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        binding.rvMenu.visibility = View.GONE
        setupContentNavigation()

        showMenu(false)
        // The callback disables itself before re-dispatching. The same press then reaches the next
        // handler, normally finishing the activity, instead of looping back into this one.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                isEnabled = false
                onBackPressedDispatcher.onBackPressed()
            }
        })

        // Handles uncaught failures of the setup coroutine using the load state controller and
        // adapter. Its behaviour is defined in that handler class.
        val errHandler = MoviesSectionActivityExceptionHandler(loadStateController, this@MoviesSectionActivity, adapter)

        collectJob?.cancel()
        collectJob = lifecycleScope.launch(errHandler) {

            // Only the first credential value is taken. Without credentials the screen cannot
            // query the provider, so it shows a toast and closes.
            val creds = AppPrefs.credsFlow(this@MoviesSectionActivity).first()
                ?: run {
                    DeltaToast.show(this@MoviesSectionActivity, uiText(R.string.runtime_missing_xtream_credentials_4664606a), false)
                    finish(); return@launch
                }
            val repo = ServiceLocator.getCatalogRepository(this@MoviesSectionActivity, creds)

            // A genre id of 0 and a blank language code both mean "not given" in the checks below.
            val genreId = intent.getIntExtra(EXTRA_GENRE_ID, 0)
            val langCode = intent.getStringExtra(EXTRA_LANG_CODE).orEmpty().trim()

            // Language wins over genre for discover. Example: a title such as "By Genre" with
            // genreId 0 and no langCode gives GENRES, while any non-blank langCode gives LANGUAGES
            // regardless of title. Other kinds without a list give NONE.
            val menuMode = when (kind) {
                KIND_PROVIDER_ALL -> MenuMode.PROVIDER_CATS
                KIND_PROVIDER_YEAR -> MenuMode.YEARS
                KIND_TMDB_DISCOVER -> when {
                    langCode.isNotBlank() || title.contains("Language", ignoreCase = true) -> MenuMode.LANGUAGES
                    genreId != 0 || title.contains("Genre", ignoreCase = true) -> MenuMode.GENRES
                    else -> MenuMode.NONE
                }
                else -> MenuMode.NONE
            }

            when (kind) {
                KIND_PROVIDER_CATEGORY -> {
                    binding.rvMenu.visibility = View.GONE
                    showMenu(false)
                    val categoryId = intent.getLongExtra(EXTRA_CATEGORY_ID, 0L)
                    // Non-positive or missing category ids fall back to the full provider movie
                    // list sorted by recency.
                    if (categoryId > 0L) {
                        loadProvider(repo, this@MoviesSectionActivity, title, adapter, categoryId, title)
                    } else {
                        startCollect(this@MoviesSectionActivity, adapter, repo.moviesAllPager("", SortMode.RECENT))
                    }
                }
                KIND_PROVIDER_MATCHES -> {
                    binding.rvMenu.visibility = View.GONE
                    showMenu(false)
                    // A blank match title falls back to the section title, and a match year of 0
                    // is passed through as given.
                    val matchTitle = intent.getStringExtra(EXTRA_MATCH_TITLE).orEmpty().ifBlank { title }
                    val matchYear = intent.getIntExtra(EXTRA_MATCH_YEAR, 0)
                    binding.tvHeader.text = matchTitle
                    binding.tvSectionTitle.text = uiText(R.string.runtime_available_from_provider_b287fede)
                    // Looks up at most 120 provider movies resembling the title. The list is shown
                    // even when empty so the loading state ends, and the toast then explains the
                    // empty grid.
                    val matches = repo.findMovieMatchesSmart(matchTitle, matchYear, 120)
                    startSnapshot(this@MoviesSectionActivity, adapter, matches)
                    if (matches.isEmpty()) {
                        DeltaToast.show(this@MoviesSectionActivity, uiText(R.string.runtime_this_title_is_not_available_from_the_e1eb3ca3, matchTitle), true)
                    }
                }
                KIND_PROVIDER_ALL, KIND_PROVIDER_YEAR, KIND_PROVIDER_DECADE, KIND_PROVIDER_SEARCH -> {
                    when (menuMode) {
                        MenuMode.PROVIDER_CATS -> {
                            // Categories are loaded into the repository before listing, so
                            // listCategories reads a filled table.
                            repo.ensureCategoriesLoaded(CatalogType.MOVIE)
                            val cats = repo.listCategories(CatalogType.MOVIE)
                            val menuItems = buildList {
                                add(LeftPaneItem("all", uiText(R.string.runtime_all_movies), LeftPaneItem.Kind.BUILTIN))
                                // Category ids that do not parse as a number, or parse to 0, are
                                // skipped. Example: "abc" becomes 0 and gets no menu entry. Every
                                // non-"all" entry therefore has a numeric id, which makes the
                                // toLong below succeed.
                                cats.forEach { c ->
                                    val cid = c.categoryId.toLongOrNull() ?: 0L
                                    if (cid != 0L) add(LeftPaneItem(cid.toString(), c.categoryName, LeftPaneItem.Kind.CATEGORY))
                                }
                            }
                            if (menuItems.isNotEmpty()) {
                                binding.rvMenu.visibility = View.VISIBLE
                                // Each selection runs in its own coroutine so picking another
                                // category does not wait on the previous one.
                                val left = CategoryAdapter({ item ->
                                    lifecycleScope.launch {
                                        MoviesSectionActivityAllMoviesLoader(this@MoviesSectionActivity, item, repo, title, adapter)()
                                    }
                                })
                                left.submit(menuItems)
                                binding.rvMenu.adapter = left
                                showMenu(true, focusMenu = true)
                            }

                            // The last chosen category id is stored as text. A blank or
                            // non-numeric value gives null and matches no menu entry.
                            val last = AppPrefs.lastMoviesCategoryFlow(this@MoviesSectionActivity).first().trim()
                            val lastId = last.toLongOrNull()

                            // If no movies are stored locally, the initial choice skips "all" and
                            // opens the first real category, so a single category loads instead of
                            // the whole catalog.
                            val countLocal = repo.countLocalMedia(CatalogType.MOVIE)
                            val nukeMode = countLocal <= 0

                            // Remembered category first; otherwise the first category when nothing is stored locally.
                            val initial = menuItems.firstOrNull { it.id == (lastId?.toString() ?: "") }
                                ?: if (nukeMode) menuItems.firstOrNull { it.kind == LeftPaneItem.Kind.CATEGORY } else menuItems.firstOrNull()
                            // Example: stored id "42" present in the menu loads category 42. With
                            // no stored match and no local movies, menu [all, 7, 9] loads 7. With
                            // local movies present it loads "all".
                            if (initial != null) {
                                if (initial.id == "all") loadProvider(repo, this@MoviesSectionActivity, title, adapter, null, uiText(R.string.runtime_all_movies))
                                else loadProvider(repo, this@MoviesSectionActivity, title, adapter, initial.id.toLong(), initial.title)
                            }
                        }
                        MenuMode.YEARS -> {
                            // Up to 250 distinct years from the provider catalog. If there are
                            // none, the year range from the intent extras is listed without a
                            // menu.
                            val years = repo.movieDistinctYears(250)
                            val left = years.map { LeftPaneItem(it.toString(), it.toString(), LeftPaneItem.Kind.BUILTIN) }
                            if (left.isEmpty()) {
                                val minY = intent.getIntExtra(EXTRA_YEAR_MIN, 0)
                                val maxY = intent.getIntExtra(EXTRA_YEAR_MAX, 0)
                                startCollect(this@MoviesSectionActivity, adapter, repo.moviesAllPager("", SortMode.RECENT, minY, maxY))
                            } else {
                                binding.rvMenu.visibility = View.VISIBLE
                                val leftAdapter = CategoryAdapter({ item ->
                                    lifecycleScope.launch {
                                        MoviesSectionActivityYearLoader(this@MoviesSectionActivity, item, title, repo, adapter)()
                                    }
                                })
                                leftAdapter.submit(left)
                                binding.rvMenu.adapter = leftAdapter
                                showMenu(true, focusMenu = true)
                                val minY = intent.getIntExtra(EXTRA_YEAR_MIN, 0)
                                // The year-min extra, when non-zero, selects the initial year.
                                // Otherwise the first year from the repository list is used.
                                val initialYear = if (minY != 0) minY else years.first().toInt()
                                loadYear(this@MoviesSectionActivity, title, repo, adapter, initialYear)
                            }
                        }
                        else -> {
                            // Search, decade, or all-movies without a menu: the query and year
                            // bounds from the extras, with 0 for an absent bound, go straight into
                            // the all-movies pager.
                            val q = intent.getStringExtra(EXTRA_QUERY).orEmpty()
                            val minY = intent.getIntExtra(EXTRA_YEAR_MIN, 0)
                            val maxY = intent.getIntExtra(EXTRA_YEAR_MAX, 0)
                            startCollect(this@MoviesSectionActivity, adapter, repo.moviesAllPager(q, SortMode.RECENT, minY, maxY))
                        }
                    }
                }
                KIND_PROVIDER_CATEGORIES_GRID -> {
                    binding.rvMenu.visibility = View.GONE
                    showMenu(false)
                    binding.tvHeader.text = title
                    binding.tvSectionTitle.text = uiText(R.string.runtime_all_6a720856)
                    // Shows up to 100 movie category tiles as a fixed list.
                    startSnapshot(this@MoviesSectionActivity, adapter, repo.categoryTiles(CatalogType.MOVIE, 100))
                }
                KIND_TMDB_DISCOVER -> {
                    binding.rvMenu.visibility = View.GONE
                    showMenu(false)

                    val tmdbKey = AppPrefs.tmdbApiKeyFlow(this@MoviesSectionActivity).first().trim()
                    // Without a TMDB API key, discover cannot run, so the screen falls back to the
                    // provider's full movie list sorted by recency.
                    if (tmdbKey.isBlank()) {
                        DeltaToast.show(this@MoviesSectionActivity, uiText(R.string.runtime_tmdb_api_key_not_set_e73f4012), false)
                        binding.tvHeader.text = title
                        binding.tvSectionTitle.text = title
                        startCollect(this@MoviesSectionActivity, adapter, repo.moviesAllPager("", SortMode.RECENT))
                    } else {
                        // The stored TMDB language is used for results, with en-US when none is
                        // set.
                        val lang = AppPrefs.tmdbLangFlow(this@MoviesSectionActivity).first().trim().ifBlank { "en-US" }
                        val headerTitle = when {
                            genreId > 0 -> title
                            langCode.isNotBlank() -> title.ifBlank { uiText(R.string.runtime_language_value, langCode.uppercase()) }
                            else -> title
                        }
                        // Argument order matters: the raw title goes to the header and headerTitle
                        // becomes the section title.
                        loadDiscover(this@MoviesSectionActivity, title, repo, adapter, tmdbKey, lang, genreId, langCode, headerTitle)
                    }
                }
                KIND_CLOUD_RAIL, KIND_TMDB_POPULAR, KIND_TMDB_NOW, KIND_TMDB_TOP, KIND_TMDB_UPCOMING, KIND_TMDB_TRENDING -> {
                    binding.rvMenu.visibility = View.GONE
                    showMenu(false)
                    // Maps each TMDB kind to its rail key. A cloud rail uses the rail extra, and
                    // defaults to popular when that is blank.
                    val railKey = when (kind) {
                        KIND_TMDB_UPCOMING -> "upcoming"
                        KIND_TMDB_TRENDING -> "trending"
                        KIND_TMDB_NOW -> "now_playing"
                        KIND_TMDB_TOP -> "top_rated"
                        KIND_CLOUD_RAIL -> intent.getStringExtra(EXTRA_RAIL_KEY).orEmpty().ifBlank { "popular" }
                        else -> "popular"
                    }
                    binding.tvHeader.text = title
                    binding.tvSectionTitle.text = CloudRailRepository.railTitle(this@MoviesSectionActivity, "movie", railKey)
                    // Up to 200 cloud rail items. When there are none, a provider-side preview for
                    // the same rail is shown instead, and a background loader is started for the
                    // rail.
                    val items = repo.cloudMovieRailItems(railKey, 200)
                    val fallbackPreview = if (items.isNotEmpty()) emptyList() else repo.moviesFastRailPreview(railKey, 200)
                    startSnapshot(this@MoviesSectionActivity, adapter, if (items.isNotEmpty()) items else fallbackPreview)
                    if (items.isEmpty()) {
                        lifecycleScope.launch {
                            MoviesSectionActivityRailLoader(repo, railKey, this@MoviesSectionActivity, adapter)()
                        }
                    }
                }
                KIND_LOCAL_LIST -> {
                    binding.rvMenu.visibility = View.GONE
                    showMenu(false)
                    val variant = intent.getStringExtra(EXTRA_LOCAL_LIST).orEmpty()
                    // All three library lists are read once and narrowed to movies before choosing
                    // the variant, since the watched variant needs all of them.
                    val favorites = LibraryStore.favoritesFlow(this@MoviesSectionActivity).first().filter { it.type == ContentType.MOVIE }
                    val recent = LibraryStore.recentFlow(this@MoviesSectionActivity).first().filter { it.type == ContentType.MOVIE }
                    val continueItems = LibraryStore.continueItemsFlow(this@MoviesSectionActivity).first().filter { it.type == ContentType.MOVIE }
                    // The watched variant merges recent, favorites and continue. distinctBy keeps
                    // the first occurrence of each key, then filters by WatchStateStore. Unknown
                    // variants show an empty grid.
                    val items = when (variant) {
                        "favorites" -> favorites
                        "recent" -> recent
                        "continue" -> continueItems
                        "watched" -> (recent + favorites + continueItems).distinctBy { it.key }.filter { item -> WatchStateStore.isWatched(this@MoviesSectionActivity, item) }
                        else -> emptyList()
                    }
                    binding.tvSectionTitle.text = title
                    startSnapshot(this@MoviesSectionActivity, adapter, items)
                }
                else -> DeltaToast.show(this@MoviesSectionActivity, uiText(R.string.runtime_unknown_section_22694585), false)
            }
        }
    }

    /**
     * Restores poster focus 180 ms after data arrives, once posters can be bound. It does nothing
     * while the menu is visible or while focus already sits on a child of the menu or the grid.
     */
    internal fun focusFirstPosterSoon(activity: MoviesSectionActivity, adapter: PosterAdapter) {
        activity.binding.rv.postDelayed({
            if (activity.menuVisible && activity.binding.menuContainer.visibility == View.VISIBLE) return@postDelayed
            val focused = activity.currentFocus
            if (focused != activity.binding.rvMenu && activity.isDescendantOf(activity.binding.rvMenu, focused)) return@postDelayed
            if (focused != activity.binding.rv && activity.isDescendantOf(activity.binding.rv, focused)) return@postDelayed
            // Tries the remembered item key and position for this section's scope. If the adapter
            // cannot place focus there, the grid itself takes focus.
            val snapshot = TvFocusMemory.read(activity, activity.focusScope())
            if (!adapter.requestFocus(activity.binding.rv, snapshot.itemKey, snapshot.position)) {
                activity.binding.rv.requestFocus()
            }
        }, 180L)
    }

    /**
     * Cancelling the previous dataJob before launching ensures a later selection replaces, rather
     * than interleaves with, the earlier stream.
     */
    private fun startCollect(activity: MoviesSectionActivity, adapter: PosterAdapter, flow: Flow<PagingData<LibraryItem>>) {
        activity.dataJob?.cancel()
        activity.dataJob = activity.lifecycleScope.launch { activity.startCollect(flow, adapter) }
    }

    /**
     * Same replacement rule as startCollect, for a fixed list instead of a paging flow.
     */
    internal fun startSnapshot(activity: MoviesSectionActivity, adapter: PosterAdapter, items: List<LibraryItem>) {
        activity.dataJob?.cancel()
        activity.dataJob = activity.lifecycleScope.launch { activity.startSnapshot(adapter, items) }
    }

    /**
     * Shows either all provider movies (categoryId null) or one category, both sorted by recency.
     * A blank sectionTitle falls back to the header title.
     */
    internal suspend fun loadProvider(
        repo: CatalogRepository,
        activity: MoviesSectionActivity,
        headerTitle: String,
        adapter: PosterAdapter,
        categoryId: Long?,
        sectionTitle: String? = null
    ) {
        val sort = SortMode.RECENT
        // Marks only real categories as used. The "all" entry passes null.
        if (categoryId != null) repo.markCategoryUsed(CatalogType.MOVIE, categoryId)
        activity.binding.tvHeader.text = headerTitle
        activity.binding.tvSectionTitle.text = sectionTitle?.takeIf { it.isNotBlank() } ?: headerTitle
        startCollect(
            activity,
            adapter,
            if (categoryId == null) repo.moviesAllPager("", sort) else repo.moviesPager(categoryId, "", sort)
        )
        // Remembers the category and refreshes it in the background; the grid reloads after the
        // refresh.
        if (categoryId != null) {
            // Runs separately so the grid starts showing cached rows without waiting for the saved
            // preference or the category refresh.
            activity.lifecycleScope.launch {
                AppPrefs.setLastMoviesCategory(activity, categoryId.toString())
                activity.loadProvider(repo, categoryId, adapter)
            }
        }
        activity.showMenu(false)
    }

    /**
     * One year is shown by passing it as both the lower and upper bound of the all-movies pager.
     */
    internal suspend fun loadYear(activity: MoviesSectionActivity, headerTitle: String, repo: CatalogRepository, adapter: PosterAdapter, year: Int) {
        activity.binding.tvHeader.text = headerTitle
        activity.binding.tvSectionTitle.text = activity.uiText(R.string.runtime_year_value_233cdceb, year)
        startCollect(activity, adapter, repo.moviesAllPager("", SortMode.RECENT, year, year))
        activity.showMenu(false)
    }

    /**
     * Shows TMDB discover results resolved against the provider catalog through the repository,
     * filtered by genre id and language code where those are set.
     */
    private suspend fun loadDiscover(
        activity: MoviesSectionActivity,
        headerTitle: String,
        repo: CatalogRepository,
        adapter: PosterAdapter,
        apiKey: String,
        lang: String,
        genreId: Int,
        langCode: String,
        sectionTitle: String
    ) {
        activity.binding.tvHeader.text = headerTitle
        activity.binding.tvSectionTitle.text = sectionTitle
        startCollect(
            activity,
            adapter,
            Pager(CatalogPaging.standard(36, 18)) {
                // Pager calls this factory for each new paging source, so every refresh or
                // invalidation builds a fresh source with the same parameters.
                TmdbResolvedPagingSource(
                    TmdbClient.api, apiKey, lang, repo,
                    TmdbResolvedPagingSource.Mode.DISCOVER, genreId, langCode, 0, null, null
                )
            }.flow
        )
        activity.showMenu(false)
    }

    /**
     * Builds the hero meta line, skipping a null or non-positive year and rating. Example: year
     * 2010 and rating 7.456 give "2010 • ★ 7.5 • " plus the movies label. Locale.US keeps the
     * decimal point regardless of device locale.
     */
    private fun heroMetaLine(year: Int?, rating: Double?, label: String): String {
        val parts = mutableListOf<String>()
        if (year != null && year > 0) parts.add(year.toString())
        if (rating != null && rating > 0.0) parts.add("★ " + String.format(Locale.US, "%.1f", rating))
        // Only the exact label "Movie" gets the movies label; any other label gets the series
        // label.
        parts.add(if (label == "Movie") uiText(R.string.runtime_movies_label) else uiText(R.string.runtime_series_label))
        return parts.joinToString(" • ")
    }

    /**
     * Trims, drops blanks, removes duplicates and keeps the first five genres. Example: [" Drama",
     * "Drama", "", "Crime"] gives "Drama • Crime". An empty result hides the view.
     */
    private fun applyHeroGenres(genres: List<String>) {
        val clean = genres
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .take(5)
            .joinToString(" • ")
        binding.tvHeroGenre.text = clean
        binding.tvHeroGenre.visibility = if (clean.isNotBlank()) View.VISIBLE else View.GONE
    }

    private fun refreshHeroOverviewAutoScroll() {
        AutoScrollHelper.start(binding.svHeroOverview)
    }

    /**
     * Key handling on the grid; only key-down events are handled. Left on the first poster, or
     * Back, opens the left menu when one exists; otherwise the event passes on.
     */
    private fun setupContentNavigation() {
        binding.rv.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    val focused = currentFocus ?: return@setOnKeyListener false
                    val holder = binding.rv.findContainingViewHolder(focused)
                    // A holder position above 0 means the poster is not in the first slot, so
                    // normal left navigation inside the grid applies.
                    if (holder == null || holder.bindingAdapterPosition > 0) return@setOnKeyListener false
                    if (binding.rvMenu.visibility != View.VISIBLE) return@setOnKeyListener false
                    showMenu(true, focusMenu = true)
                    true
                }
                KeyEvent.KEYCODE_BACK -> {
                    if (binding.rvMenu.visibility != View.VISIBLE) return@setOnKeyListener false
                    showMenu(true, focusMenu = true)
                    true
                }
                else -> false
            }
        }
    }

    /**
     * Fills the hero from local item data right away, clearing genres until a resolve supplies
     * them. currentHeroKey is set first so the async resolve can tell whether the hero still shows
     * this item.
     */
    private fun updateHero(item: LibraryItem, label: String) {
        currentHeroKey = item.key
        binding.tvHeroTitle.text = RenameStore.displayTitle(this, item)
        binding.tvHeroMeta.text = heroMetaLine(item.year, item.rating, label)
        applyHeroGenres(emptyList())
        binding.tvHeroOverview.text = item.overview?.takeIf { it.isNotBlank() } ?: uiText(R.string.runtime_no_extended_description_available)
        binding.ivHeroPoster.load(item.posterUrl)
        binding.tvHeroFooter.text = if (label == "Movie") uiText(R.string.runtime_ok_play_long_ok_info_favorites) else uiText(R.string.runtime_ok_open_seasons_long_ok_details)
        refreshHeroOverviewAutoScroll()
        // The cloud lookup runs after the local fill so the panel never waits on the network.
        resolveHeroFromTmdbProxy(item)
    }

    /**
     * Fetches richer metadata for the focused item from the cloud resolve service, at most once
     * per key in this activity instance.
     */
    private fun resolveHeroFromTmdbProxy(item: LibraryItem) {
        if (!IptvCloudConfig.ENABLED) return
        val alreadyHasMetadata = item.metadataUpdatedAt != null
        // Items whose metadata was already updated are skipped. Keys are marked as tried before
        // the request starts, so a failed resolve is not retried when the item regains focus.
        if (alreadyHasMetadata || heroResolvedOnce.contains(item.key)) return
        heroResolvedOnce.add(item.key)
        if (!heroResolving.add(item.key)) return

        lifecycleScope.launch {
            try {
                // The normalized clean title is sent when the parser yields one; otherwise the
                // display title, including user renames, is sent. The item year takes precedence
                // over a year parsed from the title.
                val parsed = MediaTitleNormalizer.parse(RenameStore.displayTitle(this@MoviesSectionActivity, item))
                val query = parsed.cleanTitle.ifBlank { RenameStore.displayTitle(this@MoviesSectionActivity, item) }
                val res = IptvCloudClient.api(this@MoviesSectionActivity).resolveMedia(
                    IptvCloudConfig.APP_KEY,
                    CloudMediaResolveRequest(
                        providerTitle = query,
                        type = "movie",
                        year = item.year ?: parsed.year,
                        tmdbId = item.tmdbId?.toLong(),
                        forceRefresh = false
                    )
                )
                // A response counts as usable only if it has a TMDB id, an overview or a poster.
                val hasUsableTmdbMeta = res.tmdbId != null ||
                    !res.overview.isNullOrBlank() ||
                    !res.poster.isNullOrBlank()
                // The hero is updated only if focus has not moved to another item while the
                // request ran.
                if (currentHeroKey == item.key && hasUsableTmdbMeta) {
                    // Title precedence: TMDB title, then response title, then display title. Each
                    // is trimmed and skipped when blank.
                    val resolvedTitle = (res.tmdbTitle?.trim().orEmpty()).ifBlank { res.title?.trim().orEmpty() }
                        .ifBlank { RenameStore.displayTitle(this@MoviesSectionActivity, item) }
                    val resolvedYear = res.year ?: item.year
                    val resolvedRating = res.rating ?: item.rating

                    binding.tvHeroTitle.text = DisplayTextUtil.titleWithYear(resolvedTitle, resolvedYear)
                    binding.tvHeroMeta.text = heroMetaLine(resolvedYear, resolvedRating, "Movie")
                    applyHeroGenres(res.genres)

                    val resolvedOverview = res.overview?.trim().orEmpty()
                    if (resolvedOverview.isNotBlank()) {
                        binding.tvHeroOverview.text = resolvedOverview
                        refreshHeroOverviewAutoScroll()
                    }

                    val resolvedPoster = res.poster?.trim().orEmpty()
                    // A resolved poster is applied only when the item had none, so an existing
                    // provider poster is not replaced.
                    if (item.posterUrl.isNullOrBlank() && resolvedPoster.isNotBlank()) {
                        binding.ivHeroPoster.load(resolvedPoster)
                    }
                }
                // The response is stored whether or not it was shown, keyed by local id, for
                // onStop to write.
                deferResolvedHeroMetadata(item.id, res)
            } catch (_: Throwable) {
            } finally {
                // Clearing the in-flight mark in finally keeps the set accurate after success and
                // failure alike.
                heroResolving.remove(item.key)
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Writes resolved hero metadata once the screen is no longer visible, rather than on each
        // focus change.
        flushDeferredHeroMetadata()
    }

    private fun deferResolvedHeroMetadata(localId: Long, meta: CloudMediaResolveResponse) {
        deferredHeroMetadata[localId] = meta
    }

    private fun flushDeferredHeroMetadata() {
        // The map is copied and cleared before launching, so responses arriving during the write
        // go into the next flush.
        val pending = deferredHeroMetadata.toMap()
        if (pending.isEmpty()) return
        deferredHeroMetadata.clear()
        lifecycleScope.launch {
            // NonCancellable keeps the database writes going once started, even if the lifecycle
            // scope is cancelled as the activity stops or finishes.
            withContext(NonCancellable) {
                // Without credentials no repository can be built, and the already cleared entries
                // are dropped.
                val creds = AppPrefs.credsFlow(this@MoviesSectionActivity).first() ?: return@withContext
                val repository = ServiceLocator.getCatalogRepository(this@MoviesSectionActivity, creds)
                pending.forEach { (localId, meta) ->
                    try {
                        repository.applyResolvedDetailsToLocalDb(ContentType.MOVIE, localId, meta)
                    } catch (_: Throwable) {
                    }
                }
            }
        }
    }

    private fun showMenu(show: Boolean, focusMenu: Boolean = false) {
        menuVisible = false
        binding.menuContainer.visibility = View.GONE
        binding.tvTopHint.text = uiText(R.string.runtime_ok_play_long_ok_options_a1c0a790)
    }

    private fun focusMenuSoon() {
        binding.rvMenu.post {
            val lm = binding.rvMenu.layoutManager as? LinearLayoutManager
            val firstVisible = lm?.findFirstVisibleItemPosition()?.takeIf { it != RecyclerView.NO_POSITION } ?: 0
            val focused = currentFocus
            val targetPos = if (focused != null && focused != binding.rvMenu && isDescendantOf(binding.rvMenu, focused)) {
                binding.rvMenu.getChildAdapterPosition(focused).takeIf { it != RecyclerView.NO_POSITION } ?: firstVisible
            } else {
                firstVisible
            }
            val rvAdapter = binding.rvMenu.adapter as? CategoryAdapter
            if (rvAdapter?.requestFocusAt(binding.rvMenu, targetPos) == true) return@post
            binding.rvMenu.requestFocus()
        }
    }

    /**
     * Walks up the parent chain comparing by identity. A null child gives false, and the parent
     * itself counts as its own descendant.
     */
    private fun isDescendantOf(parent: View, child: View?): Boolean {
        var current = child
        while (current != null) {
            if (current === parent) return true
            current = current.parent as? View
        }
        return false
    }

    /**
     * Kinds whose items come from cloud or TMDB listings rather than the provider. Selecting an
     * item in these sections searches for provider versions first.
     */
    private fun isCloudCatalogBrowseKind() = currentKind in listOf(
        KIND_CLOUD_RAIL,
        KIND_TMDB_POPULAR,
        KIND_TMDB_TOP,
        KIND_TMDB_NOW,
        KIND_TMDB_UPCOMING,
        KIND_TMDB_TRENDING,
        KIND_TMDB_DISCOVER
    )

    /**
     * Decides what OK does: category tiles drill down, cloud items and cloud-browse sections show
     * a provider variant picker, and anything else plays directly.
     */
    private fun play(item: LibraryItem) {
        // Opens this same screen for the tile's category. SINGLE_TOP routes it through onNewIntent
        // when this activity is on top.
        if (item.key.startsWith("CATEGORY_MOVIE:")) {
            startActivity(
                Intent(this, MoviesSectionActivity::class.java)
                    .putExtra(EXTRA_TITLE, RenameStore.displayTitle(this, item))
                    .putExtra(EXTRA_KIND, KIND_PROVIDER_CATEGORY)
                    .putExtra(EXTRA_CATEGORY_ID, item.id)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            )
            return
        }

        if (CloudRailRepository.isCloudItem(item)) {
            showProviderMovieVariants(item)
            return
        }

        if (isCloudCatalogBrowseKind()) {
            showProviderMovieVariants(item)
            return
        }

        // Reached only for provider items in provider sections, whose id addresses the provider
        // stream directly.
        playProviderMovie(item)
    }

    /**
     * Builds the provider stream URL and starts the player. The content lock is checked first, and
     * no player opens if access is refused.
     */
    private fun playProviderMovie(item: LibraryItem) {
        lifecycleScope.launch {
            try {
                if (!ContentLockStore.ensureAccess(this@MoviesSectionActivity, item)) return@launch
                val creds = AppPrefs.credsFlow(this@MoviesSectionActivity).first() ?: return@launch
                val repo = ServiceLocator.getXtreamRepository(this@MoviesSectionActivity, creds)
                val url = repo.movieUrl(item.id, item.containerExt)
                // This key format must match the keys in the continue list for the resume lookup
                // below to find a position.
                val contentKey = "MOVIE:${item.id}"
                val continueList = LibraryStore.continueFlow(this@MoviesSectionActivity).first()
                val cont = continueList.firstOrNull { it.key == contentKey }
                startActivity(Intent(this@MoviesSectionActivity, PlayerActivity::class.java).apply {
                    putExtra("extra_url", url)
                    putExtra("extra_title", RenameStore.displayTitle(this@MoviesSectionActivity, item))
                    putExtra("extra_content_key", contentKey)
                    putExtra("extra_content_type", item.type.name)
                    putExtra("extra_content_id", item.id)
                    putExtra("extra_poster_url", item.posterUrl)
                    // -1 means no saved position. Otherwise playback resumes from the stored
                    // position in milliseconds.
                    putExtra("extra_start_pos_ms", cont?.positionMs ?: -1L)
                })
                // Added to recent only after the player intent was started without error.
                LibraryStore.addRecent(this@MoviesSectionActivity, item)
            } catch (ce: CancellationException) {
                throw ce
            } catch (t: Throwable) {
                DeltaToast.show(this@MoviesSectionActivity, t.message ?: uiText(R.string.runtime_the_provider_could_not_open_this_movie_e6f4291d), true)
            }
        }
    }

    /**
     * Finds provider movies matching a cloud or TMDB item and lets the user pick one. An empty
     * result shows a toast and opens nothing.
     */
    private fun showProviderMovieVariants(item: LibraryItem) {
        lifecycleScope.launch {
            val creds = AppPrefs.credsFlow(this@MoviesSectionActivity).first() ?: return@launch
            val repo = ServiceLocator.getCatalogRepository(this@MoviesSectionActivity, creds)
            DeltaToast.show(this@MoviesSectionActivity, uiText(R.string.runtime_searching_the_provider_b4472f10), false)
            val variants = repo.findMovieVariantsForCloudTitleSmart(item)
            if (variants.isEmpty()) {
                DeltaToast.show(this@MoviesSectionActivity, uiText(R.string.runtime_this_title_is_not_available_from_the_84c740ba), false)
                return@launch
            }

            val labels = variants.map { RenameStore.displayTitle(this@MoviesSectionActivity, it) }.toTypedArray()
            // Picking a label plays that provider variant through playProviderMovie, so the
            // content lock check applies. The negative button opens details for the original item
            // instead.
            AlertDialog.Builder(this@MoviesSectionActivity)
                .setTitle(RenameStore.displayTitle(this@MoviesSectionActivity, item))
                .setItems(labels) { _, which ->
                    playProviderMovie(variants[which])
                }
                .setNegativeButton(uiText(R.string.runtime_info_4b631f69)) { _, _ ->
                    openInfo(item)
                }
                .show()
        }
    }

    /**
     * Opens details with the full item data. Year, rating and TMDB id are added only when present,
     * so the details screen can tell missing values apart.
     */
    private fun openInfo(item: LibraryItem) {
        val i = Intent(this, DetailsActivity::class.java)
        i.putExtra("extra_type", item.type.name)
        i.putExtra("extra_id", item.id)
        i.putExtra("extra_key", item.key)
        i.putExtra("extra_title", RenameStore.displayTitle(this, item))
        i.putExtra("extra_poster", item.posterUrl)
        i.putExtra("extra_overview", item.overview)
        item.year?.let { i.putExtra("extra_year", it) }
        item.rating?.let { i.putExtra("extra_rating", it) }
        item.tmdbId?.let { i.putExtra("extra_tmdb_id", it) }
        startActivity(i)
    }

    /**
     * Long-press options. Cloud items go straight to details because they have no local rename,
     * favorite, watched or lock state.
     */
    private fun longMenu(item: LibraryItem) {
        if (CloudRailRepository.isCloudItem(item)) {
            openInfo(item)
            return
        }

        val watched = WatchStateStore.isWatched(this, item)
        val lockLabel = if (ContentLockStore.isLocked(this, item)) R.string.runtime_unlock_content else R.string.runtime_lock_content
        AlertDialog.Builder(this)
            .setTitle(RenameStore.displayTitle(this, item))
            .setItems(arrayOf(
                uiText(R.string.runtime_play),
                uiText(R.string.runtime_info_4b631f69),
                uiText(R.string.runtime_rename_d3f4cb89),
                uiText(R.string.runtime_add_remove_favorite),
                uiText(if (watched) R.string.runtime_mark_unwatched else R.string.runtime_mark_watched),
                uiText(lockLabel)
            )) { _, which ->
                when (which) {
                    // Dialog indices follow the array order above, so reordering the labels
                    // requires reordering these branches.
                    0 -> play(item)
                    // Starts details with type, id, key, title and poster only.
                    1 -> {
                        startActivity(
                            Intent(this, DetailsActivity::class.java).apply {
                                putExtra("extra_type", item.type.name)
                                putExtra("extra_id", item.id)
                                putExtra("extra_key", item.key)
                                putExtra("extra_title", RenameStore.displayTitle(this@MoviesSectionActivity, item))
                                putExtra("extra_poster", item.posterUrl)
                            }
                        )
                    }
                    // After a rename the grid is refreshed, and the hero too if it shows this
                    // item, so the new display title appears.
                    2 -> RenameDialog.show(this, item) {
                        (binding.rv.adapter as? PosterAdapter)?.refresh()
                        if (currentHeroKey == item.key) updateHero(item, "Movie")
                    }
                    3 -> lifecycleScope.launch {
                        MoviesSectionActivityFavoriteToggle(this@MoviesSectionActivity, item)()
                    }
                    // toggle returns the new watched state, which picks the toast text.
                    4 -> {
                        val nowWatched = WatchStateStore.toggle(this, item)
                        (binding.rv.adapter as? PosterAdapter)?.refresh()
                        if (currentHeroKey == item.key) updateHero(item, "Movie")
                        DeltaToast.show(this, if (nowWatched) uiText(R.string.runtime_marked_watched_9cbb86b8) else uiText(R.string.runtime_marked_unwatched_7ebde95d), false)
                    }
                    // The grid refreshes only after the lock toggle finishes, so posters reflect
                    // the updated lock state.
                    5 -> lifecycleScope.launch {
                        MoviesSectionActivityContentLockToggle(this@MoviesSectionActivity, item)()
                        (binding.rv.adapter as? PosterAdapter)?.refresh()
                    }
                }
            }
            .show()
    }
}
