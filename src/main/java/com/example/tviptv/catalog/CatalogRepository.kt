/*
 * Keeps a local Room catalog of provider movies, series, live channels and episodes, plus a table
 * of cloud discovery titles, and serves them as LibraryItem lists and paging flows. Provider
 * refreshes fetch category lists and per-category streams through ContentProviderRepository, diff
 * them against stored rows, stage the received ids in an import_staging table and prune only when
 * canReplaceCachedRows and SnapshotIntegrityGuard both allow it. Freshness is kept as millisecond
 * timestamps in the meta table, under keys such as cat_refresh:TYPE:id, and checked against a
 * 48-hour TTL. A separate cloud path pages discovery titles into the cloud title table, then
 * matches them to local rows by TMDB id, normalized title and full-text search to build discovery
 * rails and fill in metadata. Per-key Mutex maps serialize category refreshes, category-list
 * refreshes and per-category imports, and one Mutex serializes cloud preloads.
 */
package com.example.tviptv.catalog

import android.content.Context
import android.util.Log
import androidx.paging.Pager
import androidx.paging.PagingData
import androidx.paging.map
import androidx.room.withTransaction
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.cloud.CloudDiscoveryRailBundle
import com.example.tviptv.cloud.CloudMediaResolveBatchItem
import com.example.tviptv.cloud.CloudMediaResolveBatchRequest
import com.example.tviptv.cloud.CloudMediaResolveBatchResult
import com.example.tviptv.cloud.CloudMediaResolveResponse
import com.example.tviptv.cloud.CloudRailItem
import com.example.tviptv.cloud.CloudRailRepository
import com.example.tviptv.cloud.IptvCloudApi
import com.example.tviptv.cloud.IptvCloudClient
import com.example.tviptv.cloud.IptvCloudConfig
import com.example.tviptv.db.CatalogDatabase
import com.example.tviptv.db.CatalogMetaDao
import com.example.tviptv.db.CatalogMetaEntity
import com.example.tviptv.db.CatalogType
import com.example.tviptv.db.CategoryDao
import com.example.tviptv.db.CategoryEntity
import com.example.tviptv.db.CloudCatalogTitleDao
import com.example.tviptv.db.CloudCatalogTitleEntity
import com.example.tviptv.db.DiscoveryRailDao
import com.example.tviptv.db.DiscoveryRailEntity
import com.example.tviptv.db.EpisodeDao
import com.example.tviptv.db.EpisodeEntity
import com.example.tviptv.db.LiveChannelEntity
import com.example.tviptv.db.LiveDao
import com.example.tviptv.db.MovieDao
import com.example.tviptv.db.MovieDiffRow
import com.example.tviptv.db.MovieEntity
import com.example.tviptv.db.MovieProviderState
import com.example.tviptv.db.SeriesDao
import com.example.tviptv.db.SeriesDiffRow
import com.example.tviptv.db.SeriesEntity
import com.example.tviptv.db.SeriesProviderState
import com.example.tviptv.library.ContentType
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.localization.uiText
import com.example.tviptv.prefs.XtreamCreds
import com.example.tviptv.provider.ContentProviderRepository
import com.example.tviptv.provider.ProviderLoadPolicy
import com.example.tviptv.sync.ProviderCategoryKey
import com.example.tviptv.tmdb.TmdbResult
import com.example.tviptv.util.DisplayTextUtil
import com.example.tviptv.util.MediaCatalogFilter
import com.example.tviptv.util.MediaTitleNormalizer
import com.example.tviptv.xtream.Category
import com.example.tviptv.xtream.EpisodeItem
import com.example.tviptv.xtream.SeriesInfoResponse
import com.example.tviptv.xtream.SeriesItem
import com.example.tviptv.xtream.StreamItem
import java.io.IOException
import java.text.Normalizer
import java.util.Calendar
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import kotlin.jvm.internal.Ref

/**
 * Reads movies and series from the DAOs and maps rows to LibraryItem. Most suspend methods
 * switch to Dispatchers.IO themselves, so they can be called from the main thread.
 */
class CatalogRepository(
  internal val context: Context,
  internal val provider: ContentProviderRepository,
  private val creds: XtreamCreds,
) {

  /**
   * Every DAO below comes from this one CatalogDatabase instance, so the db.withTransaction blocks
   * in this class cover writes made through any of them.
   */
  internal val db = CatalogDatabase.get(context)
  internal val cats = db.categoryDao()
  internal val movies = db.movieDao()
  internal val series = db.seriesDao()
  internal val episodes = db.episodeDao()
  internal val live = db.liveDao()
  internal val meta = db.metaDao()
  internal val discoveryRails = db.discoveryRailDao()
  internal val cloudTitles = db.cloudCatalogTitleDao()
  /**
   * One Mutex per catKey string such as cat_refresh:MOVIE:12, created on first use by
   * ensureCategoryFresh, so concurrent opens of the same category wait for one refresh instead of
   * each calling the provider.
   */
  internal val categoryRefreshLocks = ConcurrentHashMap<String, Mutex>()
  /**
   * One Mutex per CatalogType, held by refreshCategories(type), so two refreshes of the same
   * category list never overlap while different types can still run in parallel.
   */
  private val categoryListRefreshLocks = ConcurrentHashMap<CatalogType, Mutex>()
  /**
   * Held by preloadFullCloudCatalog for the whole cloud sync, so a second caller waits and then
   * sees the freshly written discovery stamps.
   */
  private val cloudPreloadMutex = Mutex()
  /**
   * 48 hours in milliseconds, 172,800,000; this is the freshness window for category lists,
   * per-category rows, the live search index and the cloud catalog.
   */
  internal val TTL_48H = TimeUnit.HOURS.toMillis(48)
  /**
   * 10 minutes in milliseconds, 600,000.
   */
  private val TTL_10M = TimeUnit.MINUTES.toMillis(10)
  /**
   * Keyed by "movies:<categoryId>" or "series:<categoryId>", the same string that names the
   * staging scope, so one category's import never shares its staged ids with a concurrent import
   * of that category.
   */
  private val importScopeLocks = ConcurrentHashMap<String, Mutex>()

  companion object {
    private const val CLOUD_BOOTSTRAP_RAIL_LIMIT = 80
    private const val CLOUD_DB_CHUNK_SIZE = 200
    private const val CLOUD_MAX_PAGES_PER_TYPE = 64
    private const val CLOUD_PAGE_SIZE = 500
    private const val CLOUD_RAIL_FETCH_LIMIT = 200
    private const val CLOUD_RAIL_READ_LIMIT = 200
    private const val DIFF_ID_TRACK_LIMIT = 60000
    private const val DIFF_LOOKUP_CHUNK = 400
    private const val KEY_DISCOVERY_COMPLETE = "discovery:complete"
    private const val KEY_DISCOVERY_LAST_SYNC = "discovery:last_sync"
    private const val KEY_DISCOVERY_MOVIE_TOTAL = "discovery:movie:total"
    private const val KEY_DISCOVERY_SERIES_TOTAL = "discovery:series:total"
    private const val KEY_DISCOVERY_VERSION = "discovery:manifest:version"
    private const val KEY_LAST_CATS_REFRESH = "last_cats_refresh"
    private const val KEY_LAST_CATS_REFRESH_LIVE = "last_live_cats_refresh"
    private const val KEY_LIVE_SEARCH_INDEX_REFRESH = "live_search_index:last"
    private const val KEY_PROVIDER_BACKFILL_COMPLETE = "provider_backfill:complete"
    private const val KEY_PROVIDER_BACKFILL_VERSION = "provider_backfill:version"
    private const val KEY_PROVIDER_CLOUD_FILTER_LAST = "provider_cloud_filter:last"
    private const val KEY_RECENT_LIVE_CATS = "recent_live_cats"
    private const val KEY_RECENT_MOVIE_CATS = "recent_movie_cats"
    private const val KEY_RECENT_SERIES_CATS = "recent_series_cats"
    private const val MANUAL_CATALOG_CATEGORY_LIMIT = 15
    private const val PROVIDER_BACKFILL_VERSION = 3
    private const val PROVIDER_IMPORT_CHUNK_SIZE = 200
    private const val RECENT_CATEGORY_WARM_LIMIT = 4
    private const val SMART_MATCH_SCAN_CATEGORY_LIMIT = 8
    private const val STAGING_MOVIES = "delta_keep_movies"
    private const val STAGING_SERIES = "delta_keep_series"
    private const val TAG = "CatalogRepository"
    private const val CLOUD_CATALOG_TITLE_WRITE_CHUNK_SIZE = 200
    private const val CLOUD_MEDIA_PAGE_LIMIT = 500
    private const val CLOUD_MEDIA_MAX_PAGES_PER_TYPE = 64
    private const val PAGE = 200
    private const val LOG_TAG = "CatalogRepository"
    private const val META_LAST_CATS_REFRESH = "last_cats_refresh"
    private const val META_LAST_LIVE_CATS_REFRESH = "last_live_cats_refresh"
    // Finds the first four-digit run from 1900 to 2099 anywhere in a title, with no word
    // boundaries; guessYear narrows the match further to the current year plus one.
    private val YEAR_RE = Regex("(19\\d{2}|20\\d{2})")
  }

  /**
   * With a type, this hands off to the per-type check, which throws when nothing can be loaded.
   * Without a type, all three lists are judged together and any failure stays silent.
   */
  suspend fun ensureCategoriesLoaded(type: CatalogType? = null) {
    if (type != null) {
      ensureCategoriesLoadedForType(type)
      return
    }
    val now = System.currentTimeMillis()
    val counts =
      listOf(CatalogType.LIVE, CatalogType.MOVIE, CatalogType.SERIES).sumOf { cats.count(it) }
    // The newest of the three per-type stamps and the shared stamp decides. For example, a movie
    // refresh one hour ago keeps every type from refreshing even when live categories were last
    // loaded three days ago.
    val lastFullRefresh =
      listOf(
          meta.get(categoryRefreshKey(CatalogType.LIVE))?.toLongOrNull() ?: 0L,
          meta.get(categoryRefreshKey(CatalogType.MOVIE))?.toLongOrNull() ?: 0L,
          meta.get(categoryRefreshKey(CatalogType.SERIES))?.toLongOrNull() ?: 0L,
          meta.get(KEY_LAST_CATS_REFRESH)?.toLongOrNull() ?: 0L,
        )
        .maxOrNull() ?: 0L

    // Only refresh full category lists if empty OR stale (TTL expired) for all types.
    if (!(counts == 0 || now - lastFullRefresh > TTL_48H)) return

    // Refreshes all three lists in parallel. Its Boolean result is not checked here, so a refresh
    // that returns false leaves the stored rows as they are, without an error.
    refreshCategories()
  }

  /**
   * Sends local movies or series that lack metadata to the cloud resolve endpoint in batches and
   * writes what comes back. Returns how many rows got usable metadata, and returns 0 when cloud is
   * disabled or the type is LIVE.
   */
  suspend fun enrichMissingMetadataFromCloud(
          type: CatalogType,
          maxItems: Int,
          chunkSize: Int,
          onProgress: ((processed: Int, total: Int, resolved: Int) -> Unit)? = null,
  ): Int = withContext(Dispatchers.IO) {
    if (!IptvCloudConfig.ENABLED) return@withContext 0
    if (type != CatalogType.MOVIE && type != CatalogType.SERIES) return@withContext 0
    // Clamps the inputs: maxItems 0 becomes 1 and 10,000 becomes 5,000; chunkSize 5 becomes 10 and
    // 500 becomes 150.
    val cap = maxItems.coerceIn(1, 5000)
    val chunk = chunkSize.coerceIn(10, 150)
    // Candidates come only from titles on the allowed cloud rail keys, so titles that are not on
    // any configured rail are never sent.
    val movieCands =
            if (type == CatalogType.MOVIE) {
              movies.listCloudRailMoviesNeedingMetadata(allowedCloudMovieRailKeys(), cap)
            } else {
              emptyList()
            }
    val seriesCands =
            if (type == CatalogType.SERIES) {
              series.listCloudRailSeriesNeedingMetadata(allowedCloudSeriesRailKeys(), cap)
            } else {
              emptyList()
            }
    // Total is the number of candidates, not the number of lookup titles, so onProgress can reach
    // total even when some titles were skipped as blank.
    val total = if (type == CatalogType.MOVIE) movieCands.size else seriesCands.size
    if (total <= 0) return@withContext 0
    val api = IptvCloudClient.api(context.applicationContext)
    var resolved = 0
    var processed = 0

    if (type == CatalogType.MOVIE) {
      // For example, 320 candidates with a chunk of 150 give batches of 150, 150 and 20, and
      // onProgress reports processed counts of 150, 300 and 320.
      for (batch in movieCands.chunked(chunk)) {
        // Titles that clean down to blank or are filtered out are not sent at all; they still
        // count toward processed below.
        val items =
                batch.mapNotNull { m ->
                  val title = metadataLookupTitle(m.name)
                  if (title.isBlank()) return@mapNotNull null
                  CloudMediaResolveBatchItem(
                          localId = m.streamId.toString(),
                          providerStreamId = m.streamId.toString(),
                          providerTitle = title,
                          type = "movie",
                          year = m.year,
                          tmdbId = m.tmdbId,
                  )
                }
        if (items.isNotEmpty()) {
          // Cancellation propagates; any other failure skips this batch.
          val resp =
                  try {
                    // maxItems matches the chunk size, so the server is asked for at most as many
                    // results as were sent.
                    api.resolveMediaBatch(
                            IptvCloudConfig.APP_KEY,
                            CloudMediaResolveBatchRequest(
                                    items = items,
                                    defaultType = "movie",
                                    forceRefresh = false,
                                    cacheOnly = false,
                                    maxItems = chunk,
                            ),
                    )
                  } catch (e: CancellationException) {
                    throw e
                  } catch (e: Throwable) {
                    null
                  }
          if (resp?.ok == true) {
            // Results are indexed by localId, or by providerStreamId when localId is blank.
            // Results blank in both fall under a null key, and for duplicate ids the later result
            // wins.
            val byId =
                    resp.items.associateBy {
                      it.localId?.takeIf { id -> id.isNotBlank() }
                              ?: it.providerStreamId?.takeIf { id -> id.isNotBlank() }
                    }
            // The loop runs over the sent items, not over the response, so every item in a
            // successful batch is applied even if the server left it out.
            items.forEach { item ->
              val id =
                      item.localId?.toLongOrNull()
                              ?: item.providerStreamId?.toLongOrNull()
                              ?: return@forEach
              // When the server returned no entry for an item, a result holding only its ids and
              // title is built, so the item still goes through applyMovieResolvedMetadata.
              val resolvedMeta =
                      byId[item.localId] ?: byId[item.providerStreamId] ?: CloudMediaResolveBatchResult(
                              localId = item.localId,
                              providerStreamId = item.providerStreamId,
                              providerTitle = item.providerTitle,
                              false,
                      )
              // resolved grows only when applyMovieResolvedMetadata reports that the result
              // carried a tmdbId, overview, poster or rating.
              if (applyMovieResolvedMetadata(id, resolvedMeta)) resolved += 1
            }
          }
        }
        // processed grows by the whole batch, including skipped titles and batches whose request
        // failed or came back not ok.
        processed += batch.size
        onProgress?.invoke(processed, total, resolved)
      }
    } else {
      // Same flow as the movie branch, with type "series" and applySeriesResolvedMetadata.
      for (batch in seriesCands.chunked(chunk)) {
        val items =
                batch.mapNotNull { s ->
                  val title = metadataLookupTitle(s.name)
                  if (title.isBlank()) return@mapNotNull null
                  CloudMediaResolveBatchItem(
                          localId = s.seriesId.toString(),
                          providerStreamId = s.seriesId.toString(),
                          providerTitle = title,
                          type = "series",
                          year = s.year,
                          tmdbId = s.tmdbId,
                  )
                }
        if (items.isNotEmpty()) {
          // Cancellation propagates; any other failure skips this batch.
          val resp =
                  try {
                    api.resolveMediaBatch(
                            IptvCloudConfig.APP_KEY,
                            CloudMediaResolveBatchRequest(
                                    items = items,
                                    defaultType = "series",
                                    forceRefresh = false,
                                    cacheOnly = false,
                                    maxItems = chunk,
                            ),
                    )
                  } catch (e: CancellationException) {
                    throw e
                  } catch (e: Throwable) {
                    null
                  }
          if (resp?.ok == true) {
            val byId =
                    resp.items.associateBy {
                      it.localId?.takeIf { id -> id.isNotBlank() }
                              ?: it.providerStreamId?.takeIf { id -> id.isNotBlank() }
                    }
            items.forEach { item ->
              val id =
                      item.localId?.toLongOrNull()
                              ?: item.providerStreamId?.toLongOrNull()
                              ?: return@forEach
              val resolvedMeta =
                      byId[item.localId] ?: byId[item.providerStreamId] ?: CloudMediaResolveBatchResult(
                              localId = item.localId,
                              providerStreamId = item.providerStreamId,
                              providerTitle = item.providerTitle,
                              false,
                      )
              // Series rows count as resolved on the same rule as movies.
              if (applySeriesResolvedMetadata(id, resolvedMeta)) resolved += 1
            }
          }
        }
        processed += batch.size
        onProgress?.invoke(processed, total, resolved)
      }
    }

    resolved
  }

    private suspend fun ensureCategoriesLoadedForType(type: CatalogType) {
        val now = System.currentTimeMillis()
        // Falls back to the shared refresh timestamp when no per-type one is stored.
        val last = (meta.get(categoryRefreshKey(type)) ?: meta.get("last_cats_refresh"))
            ?.toLongOrNull()
            ?: 0L
        // Fresh means rows exist and the stamp is at most 48 hours old. A stamp of 0, missing or
        // unparsable, always counts as stale.
        if (cats.count(type) > 0 && now - last <= TTL_48H) return
        // A failed refresh is tolerated when rows are still stored; for example, 30 cached
        // categories with a 50-hour-old stamp and an unreachable provider return normally. Only an
        // empty table with a failed refresh throws.
        if (refreshCategories(type) || cats.count(type) > 0) return
        throw IOException(
            context.uiText(R.string.runtime_provider_categories_could_not_be_loaded)
        )
    }

    suspend fun listCategories(type: CatalogType): List<Category> {
        ensureCategoriesLoaded(type)
        // Goes through visibleCategoryEntities, so a set whitelist limits and orders the result,
        // while the three methods below ignore the whitelist.
        return visibleCategoryEntities(type).map {
            Category(it.categoryId.toString(), it.name)
        }
    }

    suspend fun listManageableCategories(type: CatalogType): List<Category> {
        ensureCategoriesLoaded(type)
        // Returns every stored category with a usable name, even those left out by the whitelist.
        return cats.list(type)
            .filter { isUsableProviderCategory(it.name) }
            .map { Category(it.categoryId.toString(), it.name) }
    }

    suspend fun listStartupCategories(type: CatalogType): List<Category> {
        ensureCategoriesLoaded(type)
        return cats.list(type)
            .filter { isUsableProviderCategory(it.name) }
            .map { Category(it.categoryId.toString(), it.name) }
    }

    suspend fun listCatalogCategoriesForSync(type: CatalogType): List<Category> {
        // LIVE returns an empty list at once, without loading live categories.
        if (type == CatalogType.LIVE) return emptyList()
        ensureCategoriesLoaded(type)
        return cats.list(type)
            .filter { isUsableProviderCategory(it.name) }
            .map { Category(it.categoryId.toString(), it.name) }
    }

    // Keeps the 12 most recently used category ids per type, newest first.
    suspend fun markCategoryUsed(
        type: CatalogType,
        categoryId: Long
    ) {
        val key = when (type) {
            CatalogType.MOVIE -> "recent_movie_cats"
            CatalogType.SERIES -> "recent_series_cats"
            CatalogType.LIVE -> "recent_live_cats"
        }
        // For example, a stored "5,9,x,3" parses to [5, 9, 3]. Using 9 moves it to the front and
        // writes "9,5,3", and a new id pushes out the thirteenth entry.
        val current = meta.get(key).orEmpty()
        val ids = current.split(",").mapNotNull(String::toLongOrNull).toMutableList()
        ids.remove(categoryId)
        ids.add(0, categoryId)
        val out = ids.distinct().take(12).joinToString(",")
        meta.put(CatalogMetaEntity(key, out))
    }

    /**
     * If the category's local data is not fresh, refresh it.
     * Requests for the same category are serialized.
     */
    suspend fun ensureCategoryFresh(type: CatalogType, categoryId: Long) {
        // Ids of 0 or below return at once, so liveChannelById's call with 0L never touches the
        // network.
        if (categoryId <= 0L) return
        val key = catKey(type, categoryId)
        val lock = categoryRefreshLocks.getOrPut(key) { Mutex() }
        lock.withLock {
            val now = System.currentTimeMillis()
            // Reads the same catKey stamp that the per-category imports write, so a finished
            // import counts as a fresh checkpoint here.
            val last = meta.get(key)?.toLongOrNull() ?: 0L
            val localCount = categoryLocalCount(type, categoryId)
            // Two ProviderLoadPolicy checks on the row count, the stamp and the 48-hour TTL; if
            // either passes, the network is skipped.
            if (ProviderLoadPolicy.isLocalCacheFresh(localCount, last, now, TTL_48H)) {
                return@withLock
            }
            if (ProviderLoadPolicy.isEmptyCategoryCheckpointFresh(localCount, last, now, TTL_48H)) {
                return@withLock
            }
            try {
                // Make sure the category lists are loaded first.
                ensureCategoriesLoaded(type)
                // Each branch imports or replaces rows for just this one category.
                when (type) {
                    CatalogType.MOVIE  -> refreshMovieCategory(categoryId)
                    CatalogType.SERIES -> refreshSeriesCategory(categoryId)
                    CatalogType.LIVE   -> refreshLiveCategory(categoryId)
                }
                // Even if refresh succeeded but the category is empty, remember the
                // server's answer so opening an empty section does not hit the API every time.
                if (categoryLocalCount(type, categoryId) <= 0) {
                    meta.put(CatalogMetaEntity(key, now.toString()))
                    Log.i(TAG, "Category $type/$categoryId is empty on this account; checkpoint cached")
                }
            } catch (t: Throwable) {
                // Cancellation is rethrown before anything else, so an abandoned screen never
                // falls back to cached rows or logs a warning.
                if (t is CancellationException) throw t
                Log.w(TAG, "ensureCategoryFresh failed type=$type cat=$categoryId", t)
                // If local rows already exist, keep them instead of failing.
                if (categoryLocalCount(type, categoryId) > 0) return@withLock
                // With no local rows to fall back on, the original error reaches the caller
                // unchanged.
                throw t
            }
        }
    }

    // Number of rows stored locally for a category.
    suspend fun categoryLocalCount(type: CatalogType, categoryId: Long): Int =
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            // Counts only the rows stored for the category, with no freshness check.
            when (type) {
                CatalogType.MOVIE  -> movies.countByCategory(categoryId)
                CatalogType.SERIES -> series.countByCategory(categoryId)
                CatalogType.LIVE   -> live.countByCategory(categoryId)
            }
        }

    fun moviesPager(
        categoryId: Long,
        query: String,
        sort: SortMode,
        yearMin: Int = 0,
        yearMax: Int = 0,
    ): Flow<PagingData<LibraryItem>> {
        // Filtering turns on when either bound is non-zero. For example, yearMin 2000 with yearMax
        // 0 still picks the filtered queries and passes the 0 through.
        val filtered = yearMin != 0 || yearMax != 0
        // The factory lambda runs again for each new PagingSource after invalidation, so the query
        // is chosen again each time with the same captured arguments.
        return Pager(CatalogPaging.standard()) {
            when {
                // A non-blank query wins over the sort and ignores categoryId, so search always
                // spans the whole movie table.
                query.isNotBlank() -> if (filtered) movies.searchPagingFiltered(likeQuery(query), yearMin, yearMax)
                                      else movies.searchPaging(likeQuery(query))
                sort == SortMode.AZ          -> if (filtered) movies.pagingByCategoryAzFiltered(categoryId, yearMin, yearMax)
                                                 else movies.pagingByCategoryAz(categoryId)
                sort == SortMode.YEAR_DESC   -> if (filtered) movies.pagingByCategoryYearDescFiltered(categoryId, yearMin, yearMax)
                                                 else movies.pagingByCategoryYearDesc(categoryId)
                else -> if (filtered) movies.pagingByCategoryRecentFiltered(categoryId, yearMin, yearMax)
                        else movies.pagingByCategoryRecent(categoryId)
            }
        }.flow.map { page -> page.map { movie -> movie.toMovieLibraryItem() } }
    }

    fun moviesAllPager(
        query: String,
        sort: SortMode,
        yearMin: Int = 0,
        yearMax: Int = 0,
    ): Flow<PagingData<LibraryItem>> {
        val filtered = yearMin != 0 || yearMax != 0
        // Same choice as moviesPager, over all movies instead of one category.
        return Pager(CatalogPaging.standard()) {
            when {
                query.isNotBlank() -> if (filtered) movies.searchPagingFiltered(likeQuery(query), yearMin, yearMax)
                                      else movies.searchPaging(likeQuery(query))
                sort == SortMode.AZ          -> if (filtered) movies.pagingAllAzFiltered(yearMin, yearMax)
                                                 else movies.pagingAllAz()
                sort == SortMode.YEAR_DESC   -> if (filtered) movies.pagingAllYearDescFiltered(yearMin, yearMax)
                                                 else movies.pagingAllYearDesc()
                else -> if (filtered) movies.pagingAllRecentFiltered(yearMin, yearMax)
                        else movies.pagingAllRecent()
            }
        }.flow.map { page -> page.map { movie -> movie.toMovieLibraryItem() } }
    }

    /** Первые [limit] недавних фильмов категории, без пейджера. */
    suspend fun moviesPreviewByCategory(categoryId: Long, limit: Int): List<LibraryItem> =
        withContext(Dispatchers.IO) {
            // The DAO applies the limit before the title filter, so fewer than limit items can
            // come back when some titles are skipped; the same holds for the other preview methods
            // below.
            movies.recentByCategoryLimit(categoryId, limit)
                .filter {
                    !MediaCatalogFilter.shouldSkipTitle(it.name)
                }
                .map { it.toMovieLibraryItem() }
        }

    /** Первые [limit] сериалов категории; [limit] ограничен 1…1000. */
    suspend fun seriesPreviewByCategory(categoryId: Long, limit: Int = 20): List<LibraryItem> =
        withContext(Dispatchers.IO) {
            // A limit of 0 or below becomes 1, and anything over 1000 becomes 1000.
            series.recentByCategoryLimit(categoryId, limit.coerceIn(1, 1000))
                .filter {
                    !MediaCatalogFilter.shouldSkipTitle(it.name)
                }
                .map { it.toSeriesLibraryItem() }
        }

    /** Первые [limit] недавних фильмов по всему каталогу, без пейджера. */
    suspend fun moviesPreviewRecentAll(limit: Int = 4): List<LibraryItem> =
        withContext(Dispatchers.IO) {
            movies.recentAllLimit(limit)
                .filter {
                    !MediaCatalogFilter.shouldSkipTitle(it.name)
                }
                .map { it.toMovieLibraryItem() }
        }

    /** Фильмы за год [year]. */
    suspend fun moviesPreviewByYear(
        year: Int,
        limit: Int = 4
    ): List<LibraryItem> =
        withContext(Dispatchers.IO) {
            movies.byYearLimit(year, limit)
                .filter {
                    !MediaCatalogFilter.shouldSkipTitle(it.name)
                }
                .map { it.toMovieLibraryItem() }
        }

    /** Фильмы за годы [fromYear]…[toYear]. */
    suspend fun moviesPreviewByYearRange(
        fromYear: Int,
        toYear: Int,
        limit: Int = 4
    ): List<LibraryItem> =
        withContext(Dispatchers.IO) {
            movies.byYearRangeLimit(fromYear, toYear, limit)
                .filter {
                    !MediaCatalogFilter.shouldSkipTitle(it.name)
                }
                .map { it.toMovieLibraryItem() }
        }

    /** Различные годы фильмов каталога, не больше [limit]. */
    suspend fun movieDistinctYears(limit: Int = 250): List<Int> =
        withContext(Dispatchers.IO) {
            movies.distinctYears(limit)
        }

    /** Пейджер сериалов: поиск по [query] или категория с сортировкой [sort]; годы 0 и 0 — без фильтра по году. */
    fun seriesPager(
        categoryId: Long,
        query: String,
        sort: SortMode,
        yearMin: Int = 0,
        yearMax: Int = 0,
    ): Flow<PagingData<LibraryItem>> = Pager(CatalogPaging.standard()) {
        // Series search uses the full-text query from ftsQuery, while movie search uses the LIKE
        // pattern from likeQuery.
        if (query.isNotBlank()) {
            if (yearMin == 0 && yearMax == 0) {
                series.searchPaging(ftsQuery(query))
            } else {
                series.searchPagingFiltered(ftsQuery(query), yearMin, yearMax)
            }
        } else {
            // Without a query, the result follows the sort within the one category; the when
            // covers AZ, RECENT and YEAR_DESC, with no fallback branch.
            when (sort) {
                SortMode.AZ ->
                    if (yearMin == 0 && yearMax == 0) {
                        series.pagingByCategoryAz(categoryId)
                    } else {
                        series.pagingByCategoryAzFiltered(categoryId, yearMin, yearMax)
                    }

                SortMode.RECENT ->
                    if (yearMin == 0 && yearMax == 0) {
                        series.pagingByCategoryRecent(categoryId)
                    } else {
                        series.pagingByCategoryRecentFiltered(categoryId, yearMin, yearMax)
                    }

                SortMode.YEAR_DESC ->
                    if (yearMin == 0 && yearMax == 0) {
                        series.pagingByCategoryYearDesc(categoryId)
                    } else {
                        series.pagingByCategoryYearDescFiltered(categoryId, yearMin, yearMax)
                    }
            }
        }
    }.flow.map { pagingData -> pagingData.map { it.toSeriesLibraryItem() } }

    fun seriesAllPager(
        query: String,
        sort: SortMode,
        yearMin: Int = 0,
        yearMax: Int = 0
    ): Flow<PagingData<LibraryItem>> = Pager(
        config = CatalogPaging.standard(),
        pagingSourceFactory = {
            if (query.isNotBlank()) {
                // Same choice as seriesPager, over all series instead of one category.
                if (yearMin != 0 || yearMax != 0) series.searchPagingFiltered(ftsQuery(query), yearMin, yearMax)
                else series.searchPaging(ftsQuery(query))
            } else {
                when (sort) {
                    SortMode.AZ -> if (yearMin != 0 || yearMax != 0) series.pagingAllAzFiltered(yearMin, yearMax) else series.pagingAllAz()
                    SortMode.RECENT -> if (yearMin != 0 || yearMax != 0) series.pagingAllRecentFiltered(yearMin, yearMax) else series.pagingAllRecent()
                    SortMode.YEAR_DESC -> if (yearMin != 0 || yearMax != 0) series.pagingAllYearDescFiltered(yearMin, yearMax) else series.pagingAllYearDesc()
                }
            }
        }
    ).flow.map { data -> data.map { it.toSeriesLibraryItem() } }

    suspend fun seriesPreviewRecentAll(limit: Int = 4): List<LibraryItem> = withContext(Dispatchers.IO) {
        // Newest series across the whole catalog, with skipped titles dropped after the limit.
        series.recentAllLimit(limit)
            .filter { !MediaCatalogFilter.shouldSkipTitle(it.name) }
            .map { it.toSeriesLibraryItem() }
    }

    /** Maps a movie rail key to a sort order over the local catalog. */
    fun moviesFastRailPager(railKey: String): Flow<PagingData<LibraryItem>> {
        // Matching ignores case, so "Top_Rated" picks YEAR_DESC; any unknown key falls back to
        // RECENT.
        val mode = when (railKey.lowercase()) {
            "popular", "trending" -> SortMode.RECENT
            "top_rated", "now_playing", "upcoming" -> SortMode.YEAR_DESC
            else -> SortMode.RECENT
        }
        return moviesAllPager("", mode)
    }

    /** Maps a series rail key to a sort order over the local catalog. */
    fun seriesFastRailPager(railKey: String): Flow<PagingData<LibraryItem>> {
        // "airing_today" gets the same YEAR_DESC order as "top_rated" and "on_the_air".
        val sort = when (railKey.lowercase()) {
            "popular", "trending" -> SortMode.RECENT
            "top_rated", "on_the_air" -> SortMode.YEAR_DESC
            "airing_today" -> SortMode.YEAR_DESC
            else -> SortMode.RECENT
        }
        return seriesAllPager("", sort)
    }

    /**
     * Pages rows from the discovery rail DAO in stored rail order; the rail is written by the
     * discovery sync and rebuild methods below.
     */
    fun moviesDiscoveryRailPager(railKey: String): Flow<PagingData<LibraryItem>> = Pager(
        config = CatalogPaging.standard(),
        pagingSourceFactory = { discoveryRails.movieRailPaging(railKey) }
    ).flow.map { data -> data.map { it.toMovieLibraryItem() } }

    fun seriesDiscoveryRailPager(railKey: String): Flow<PagingData<LibraryItem>> = Pager(
        config = CatalogPaging.standard(),
        pagingSourceFactory = { discoveryRails.seriesRailPaging(railKey) }
    ).flow.map { data -> data.map { it.toSeriesLibraryItem() } }

    suspend fun hasDiscoveryRail(mediaType: String, railKey: String = "popular"): Boolean =
        withContext(Dispatchers.IO) {
            // True once at least one row is stored for this media type and rail key.
            discoveryRails.countRail(mediaType, railKey) > 0
        }

    suspend fun moviesMatchedCloudRailItems(railKey: String, limit: Int = 200): List<LibraryItem> =
        cloudMovieRailItems(railKey, limit)

    suspend fun seriesMatchedCloudRailItems(railKey: String, limit: Int = 200): List<LibraryItem> =
        cloudSeriesRailItems(railKey, limit)

    suspend fun cloudMovieRailItems(railKey: String, limit: Int = 200): List<LibraryItem> =
        withContext(Dispatchers.IO) {
            // Calls the overload that takes the limit first, on the IO dispatcher.
            cloudMovieRailItems(limit, railKey)
        }

    suspend fun cloudSeriesRailItems(railKey: String, limit: Int = 200): List<LibraryItem> =
        withContext(Dispatchers.IO) {
            cloudSeriesRailItems(limit, railKey)
        }

    suspend fun isProviderBackfillComplete(): Boolean = withContext(Dispatchers.IO) {
        providerBackfillCompleteFlag()
    }

    suspend fun setProviderBackfillComplete(complete: Boolean) {
        withContext(Dispatchers.IO) {
            // Writes the flag together with version "3", the value providerBackfillCompleteFlag
            // requires, so a flag stored under any other version reads as not complete.
            meta.put(CatalogMetaEntity("provider_backfill:complete", if (complete) "1" else "0"))
            meta.put(CatalogMetaEntity("provider_backfill:version", "3"))
        }
    }

    fun matchedDiscoveryRailsRevisionFlow(): Flow<Long> =
        meta.observe("provider_cloud_filter:last").map { it?.toLongOrNull() ?: 0L }

    suspend fun isCloudCatalogComplete(): Boolean = withContext(Dispatchers.IO) {
        // With cloud disabled the catalog counts as complete; otherwise it needs the complete flag
        // and at least one stored cloud title.
        if (!IptvCloudConfig.ENABLED) return@withContext true
        if (meta.get("discovery:complete") != "1") return@withContext false
        cloudTitles.countAll() > 0
    }

    // The backfill only counts as complete when it was written with the current version (3).
    private suspend fun providerBackfillCompleteFlag(): Boolean {
        if (meta.get("provider_backfill:complete") != "1") return false
        return meta.get("provider_backfill:version")?.toIntOrNull() == 3
    }

    suspend fun categoryTiles(type: CatalogType, limit: Int = 48): List<LibraryItem> =
        withContext(Dispatchers.IO) { loadCategoryTiles(type, limit) }

    suspend fun categoryTilesCached(type: CatalogType, limit: Int = 200): List<LibraryItem> =
        withContext(Dispatchers.IO) { loadCategoryTilesCached(type, limit) }

    internal suspend fun categoryTilesFromLocalCache(type: CatalogType, limit: Int): List<LibraryItem> {
        // Whitelist order applies when one is set, and the limit is clamped to 1..500; each tile
        // then costs one sample-poster query, and LIVE gets no poster.
        val entities = visibleCategoryEntities(type).take(limit.coerceIn(1, 500))
        return entities.map { category ->
            val poster = when (type) {
                CatalogType.MOVIE -> movies.samplePosterByCategory(category.categoryId)
                CatalogType.SERIES -> series.samplePosterByCategory(category.categoryId)
                CatalogType.LIVE -> null
            }
            val mediaType = if (type == CatalogType.MOVIE) ContentType.MOVIE else ContentType.SERIES
            val prefix = if (type == CatalogType.MOVIE) "CATEGORY_MOVIE" else "CATEGORY_SERIES"
            // The id joins the prefix and the category id, e.g. category 12 becomes
            // "CATEGORY_MOVIE:12". The title is trimmed, and a name equal to "all" in any case
            // shows the localized all-categories text. addedAt carries the category's
            // updatedAt.
            LibraryItem(
                key = "$prefix:${category.categoryId}",
                type = mediaType,
                id = category.categoryId,
                title = category.name.trim().let { if (it.equals("all", ignoreCase = true)) context.uiText(R.string.runtime_all_categories) else it },
                posterUrl = poster,
                addedAt = category.updatedAt
            )
        }
    }

    suspend fun moviesCloudCatalogRailItems(railKey: String, limit: Int = 200): List<LibraryItem> =
        cloudMovieRailItems(railKey, limit)

    suspend fun seriesCloudCatalogRailItems(railKey: String, limit: Int = 200): List<LibraryItem> =
        cloudSeriesRailItems(railKey, limit)

    suspend fun providerMovieVariantsForCloudTitle(item: LibraryItem, limit: Int = 80): List<LibraryItem> =
        withContext(Dispatchers.IO) { loadProviderMovieVariants(item, limit) }

    suspend fun providerSeriesVariantsForCloudTitle(item: LibraryItem, limit: Int = 80): List<LibraryItem> =
        withContext(Dispatchers.IO) { loadProviderSeriesVariants(item, limit) }

    suspend fun moviesProviderMatchesSnapshot(title: String, year: Int = 0, limit: Int = 80): List<LibraryItem> =
        withContext(Dispatchers.IO) { MoviesProviderMatchesSnapshot(this@CatalogRepository, title, year, limit)() }

    suspend fun seriesProviderMatchesSnapshot(title: String, year: Int = 0, limit: Int = 80): List<LibraryItem> =
        withContext(Dispatchers.IO) { loadSeriesProviderMatches(title, year, limit) }

    suspend fun findMovieMatchesSmart(
        title: String,
        year: Int = 0,
        limit: Int = 80,
        scanLimitCategories: Int = 8
    ): List<LibraryItem> =
        withContext(Dispatchers.IO) {
            // scanLimitCategories defaults to 8, the same number as
            // SMART_MATCH_SCAN_CATEGORY_LIMIT.
            loadMovieMatchesSmart(title, year, limit, scanLimitCategories)
        }

    suspend fun findSeriesMatchesSmart(
        title: String,
        year: Int = 0,
        limit: Int = 80,
        scanLimitCategories: Int = 8
    ): List<LibraryItem> =
        withContext(Dispatchers.IO) {
            loadSeriesMatchesSmart(title, scanLimitCategories, year, limit)
        }

    // A missing year is passed on as 0.
    suspend fun findMovieVariantsForCloudTitleSmart(item: LibraryItem, limit: Int = 80): List<LibraryItem> =
        findMovieMatchesSmart(item.title, item.year ?: 0, limit)

    suspend fun findSeriesVariantsForCloudTitleSmart(item: LibraryItem, limit: Int = 80): List<LibraryItem> =
        findSeriesMatchesSmart(item.title, item.year ?: 0, limit)

    suspend fun moviesFastRailPreview(railKey: String, limit: Int): List<LibraryItem> = withContext(Dispatchers.IO) {
        // A stored discovery rail wins, and the local catalog is used only when it yields nothing
        // after the title filter.
        val stored = discoveryRails.movieRail(railKey, limit)
            .filterNot { MediaCatalogFilter.shouldSkipTitle(it.name) }
            .map { it.toMovieLibraryItem() }
        // An empty rail falls back even when it holds rows whose titles were all filtered out.
        if (stored.isNotEmpty()) {
            return@withContext stored
        }
        // Stored rail is empty: fall back to the local movie catalog.
        return@withContext when (railKey.lowercase()) {
            "trending" -> movies.updatedAllLimit(limit)
            "top_rated", "now_playing", "upcoming" -> movies.newestYearLimit(limit)
            "popular" -> movies.recentAllLimit(limit)
            else -> movies.recentAllLimit(limit)
        }.filterNot { MediaCatalogFilter.shouldSkipTitle(it.name) }.map { it.toMovieLibraryItem() }
    }

    suspend fun seriesFastRailPreview(railKey: String, limit: Int = 24): List<LibraryItem> = withContext(Dispatchers.IO) {
        // Same fallback order as moviesFastRailPreview, with the series DAO.
        val stored = discoveryRails.seriesRail(railKey, limit)
            .filterNot { MediaCatalogFilter.shouldSkipTitle(it.name) }
            .map { it.toSeriesLibraryItem() }
        if (stored.isNotEmpty()) {
            return@withContext stored
        }
        // Stored rail is empty: fall back to the local series catalog.
        return@withContext when (railKey.lowercase()) {
            "trending" -> series.updatedAllLimit(limit)
            "on_the_air", "top_rated", "airing_today" -> series.newestYearLimit(limit)
            "popular" -> series.recentAllLimit(limit)
            else -> series.recentAllLimit(limit)
        }.filterNot { MediaCatalogFilter.shouldSkipTitle(it.name) }.map { it.toSeriesLibraryItem() }
    }

    suspend fun moviesRailItemsInstant(
        railKey: String,
        limit: Int = 500
    ): List<LibraryItem> = withContext(Dispatchers.IO) {
        // Runs the MoviesRailItems helper with the limit, this repository and the rail key, on the
        // IO dispatcher.
        MoviesRailItems(limit, this@CatalogRepository, railKey)()
    }

    suspend fun seriesRailItemsInstant(
        railKey: String,
        limit: Int = 500
    ): List<LibraryItem> = withContext(Dispatchers.IO) {
        loadSeriesRailItemsInstant(limit, railKey)
    }

    /**
     * Keys take the form "MOVIE:<streamId>". A missing addedAt takes the time of mapping, so such
     * rows look newly added each time they are mapped.
     */
    internal fun MovieEntity.toMovieLibraryItem(): LibraryItem = LibraryItem(
        key = "MOVIE:$streamId",
        type = ContentType.MOVIE,
        id = streamId,
        title = DisplayTextUtil.titleWithYear(name, year),
        posterUrl = posterUrl,
        tmdbId = tmdbId?.toInt(),
        year = year,
        rating = rating,
        overview = overview,
        addedAt = addedAt ?: System.currentTimeMillis()
        ,containerExt = containerExt
        ,metadataUpdatedAt = metadataUpdatedAt
    )

    /**
     * Same mapping for series, keyed "SERIES:<seriesId>", with no container extension.
     */
    internal fun SeriesEntity.toSeriesLibraryItem(): LibraryItem = LibraryItem(
        key = "SERIES:$seriesId",
        type = ContentType.SERIES,
        id = seriesId,
        title = DisplayTextUtil.titleWithYear(name, year),
        posterUrl = posterUrl,
        tmdbId = tmdbId?.toInt(),
        year = year,
        rating = rating,
        overview = overview,
        addedAt = addedAt ?: System.currentTimeMillis()
        ,metadataUpdatedAt = metadataUpdatedAt
    )

    // Prefers the provider's own title; falls back to the display title with year when it is missing or blank.
    internal fun MovieEntity.toMovieProviderVariantItem(): LibraryItem = LibraryItem(
        key = "MOVIE:$streamId",
        type = ContentType.MOVIE,
        id = streamId,
        title = providerTitle?.trim()?.takeIf { it.isNotBlank() } ?: DisplayTextUtil.titleWithYear(name, year),
        posterUrl = posterUrl,
        tmdbId = tmdbId?.toInt(),
        year = year,
        rating = rating,
        overview = overview,
        addedAt = addedAt ?: System.currentTimeMillis()
        ,containerExt = containerExt
        ,metadataUpdatedAt = metadataUpdatedAt
    )

    /**
     * Same provider-title rule as toMovieProviderVariantItem, for series and without the container
     * extension.
     */
    internal fun SeriesEntity.toSeriesProviderVariantItem(): LibraryItem = LibraryItem(
        key = "SERIES:$seriesId",
        type = ContentType.SERIES,
        id = seriesId,
        title = providerTitle?.trim()?.takeIf { it.isNotBlank() }
            ?: DisplayTextUtil.titleWithYear(name, year),
        posterUrl = posterUrl,
        tmdbId = tmdbId?.toInt(),
        year = year,
        rating = rating,
        overview = overview,
        addedAt = addedAt ?: System.currentTimeMillis(),
        metadataUpdatedAt = metadataUpdatedAt
    )

    /** Полный URL постера TMDB: относительный путь дополняется базой w342, готовый http(s)-URL остаётся как есть. */
    internal fun tmdbPosterUrl(path: String?): String? {
        val trimmed = path?.trim().orEmpty()
        if (trimmed.isBlank()) return null
        return if (trimmed.startsWith("http://", ignoreCase = true) ||
            trimmed.startsWith("https://", ignoreCase = true)
        ) {
            trimmed
        } else {
            "https://image.tmdb.org/t/p/w342$trimmed"
        }
    }

    /**
     * Matches each TMDB movie result to a local row by TMDB id, or else keeps it as a stand-alone
     * item with a negative id. A limit of 0 or below, or empty results, returns an empty list at
     * once.
     */
    suspend fun resolveMoviesFromTmdb(results: List<TmdbResult>, limit: Int = 24): List<LibraryItem> =
        if (results.isEmpty() || limit <= 0) {
            emptyList()
        } else {
            withContext(Dispatchers.IO) {
                val out = LinkedHashMap<Long, LibraryItem>()
                for (result in results) {
                    // The limit counts distinct map entries. A repeated result with the same id
                    // overwrites its entry without growing the map, so it does not use up the
                    // limit.
                    if (out.size >= limit) break
                    if (result.mediaType != "movie") continue
                    val tmdbId = result.id
                    // For example, results [movie 550 stored as stream 77, tv 1399, movie 13 not
                    // stored] give items 77 and -13; the tv result is skipped by the media type
                    // check.
                    val local = movies.byTmdbId(tmdbId.toLong())
                    if (local != null && !MediaCatalogFilter.shouldSkipTitle(local.name)) {
                        val item = local.toMovieLibraryItem()
                        out[item.id] = item
                        continue
                    }
                    // The negative id and the "TMDB:MOVIE:<id>" key mark a title with no local
                    // row, while matched titles keep their positive streamId.
                    out[-tmdbId.toLong()] = LibraryItem(
                        key = "TMDB:MOVIE:$tmdbId",
                        type = ContentType.MOVIE,
                        id = -tmdbId.toLong(),
                        title = result.title.orEmpty().ifBlank { result.name.orEmpty() },
                        posterUrl = tmdbPosterUrl(result.posterPath),
                        tmdbId = tmdbId,
                        year = result.releaseDate?.take(4)?.toIntOrNull(),
                        rating = null,
                        overview = result.overview
                    )
                }
                out.values.toList()
            }
        }

    /**
     * Same matching as resolveMoviesFromTmdb for results of media type "tv", keyed "TMDB:TV:<id>",
     * using the first air date for the year; there is no check here for a non-positive limit.
     */
    suspend fun resolveSeriesFromTmdb(results: List<TmdbResult>, limit: Int = 24): List<LibraryItem> =
        if (results.isEmpty()) {
            emptyList()
        } else {
            withContext(Dispatchers.IO) {
                val out = LinkedHashMap<Long, LibraryItem>()
                for (result in results) {
                    if (out.size >= limit) break
                    if (result.mediaType != "tv") continue
                    val tmdbId = result.id
                    val local = series.byTmdbId(tmdbId.toLong())
                    if (local != null && !MediaCatalogFilter.shouldSkipTitle(local.name)) {
                        val item = local.toSeriesLibraryItem()
                        out[item.id] = item
                        continue
                    }
                    out[-tmdbId.toLong()] = LibraryItem(
                        key = "TMDB:TV:$tmdbId",
                        type = ContentType.SERIES,
                        id = -tmdbId.toLong(),
                        title = result.name.orEmpty().ifBlank { result.title.orEmpty() },
                        posterUrl = tmdbPosterUrl(result.posterPath),
                        tmdbId = tmdbId,
                        year = result.firstAirDate?.take(4)?.toIntOrNull(),
                        rating = null,
                        overview = result.overview
                    )
                }
                out.values.toList()
            }
        }

    /**
     * An empty id list returns without a query. This runs on the caller's dispatcher, with no
     * switch to IO.
     */
    suspend fun movieLiteByIds(ids: List<Long>): Map<Long, Pair<String, String?>> =
        if (ids.isEmpty()) emptyMap()
        else movies.liteByIds(ids).associate { it.streamId to (it.name to it.posterUrl) }

    suspend fun seriesLiteByIds(ids: List<Long>): Map<Long, Pair<String, String?>> =
        if (ids.isEmpty()) emptyMap()
        else series.liteByIds(ids).associate { it.seriesId to (it.name to it.posterUrl) }

    suspend fun localMovieItemById(streamId: Long): LibraryItem? =
        withContext(Dispatchers.IO) {
            // A stored row whose title the catalog filter skips gives null, the same as a missing
            // row.
            movies.byId(streamId)?.takeIf { !MediaCatalogFilter.shouldSkipTitle(it.name) }?.toMovieLibraryItem()
        }

    suspend fun localSeriesItemById(seriesId: Long): LibraryItem? =
        withContext(Dispatchers.IO) {
            series.byId(seriesId)?.takeIf { !MediaCatalogFilter.shouldSkipTitle(it.name) }?.toSeriesLibraryItem()
        }

    suspend fun countLocalMedia(type: CatalogType): Int =
        withContext(Dispatchers.IO) {
            // Every type other than SERIES counts movies, LIVE included.
            if (type == CatalogType.SERIES) series.countAll() else movies.countAll()
        }

    private fun allowedCloudMovieRailKeys(): List<String> =
        CloudRailRepository.movieRails.map { it.first }.filter { it.isNotBlank() }

    private fun allowedCloudSeriesRailKeys(): List<String> =
        CloudRailRepository.seriesRails.map { it.first }.filter { it.isNotBlank() }

    suspend fun syncDiscoveryRailsIfNeeded(force: Boolean = false): Int =
        preloadFullCloudCatalog(forceRefresh = force)

    /** Полная выгрузка Cloud; одновременные вызовы сериализуются через [cloudPreloadMutex]. */
    suspend fun preloadFullCloudCatalog(forceRefresh: Boolean = false): Int =
        cloudPreloadMutex.withLock {
            preloadFullCloudCatalogLocked(forceRefresh)
        }

    // Full cloud catalog preload: reads the discovery state, decides whether the local cache is
    // still fresh, syncs movie and series pages and records the results. When the paged snapshot
    // is incomplete it falls back to the bootstrap preload and then to per-rail preloads.
    private suspend fun preloadFullCloudCatalogLocked(force: Boolean): Int = withContext(Dispatchers.IO) {
        if (!IptvCloudConfig.ENABLED) return@withContext 0
        val nowMs = System.currentTimeMillis()
        // If the count fails, the cache is treated as empty, so the freshness check below cannot
        // skip the sync.
        val localTotal = try {
            cloudTitles.countAll()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            0
        }
        val localSync = meta.get("discovery:last_sync")?.toLongOrNull() ?: 0L
        val localComplete = meta.get("discovery:complete") == "1"
        // Skips the run only when not forced, the last sync completed, and the cached count and
        // stamp pass the 48-hour freshness policy.
        if (!force && localComplete &&
            ProviderLoadPolicy.isLocalCacheFresh(localTotal, localSync, nowMs, TTL_48H)
        ) return@withContext 0

        val cloud = IptvCloudClient.api(context.applicationContext)
        // One stamp marks every row written in this run, for both media types, so
        // syncPagedCloudMediaType can later tell this snapshot's rows from older ones.
        val syncStamp = System.currentTimeMillis()
        val movieSnapshot = syncPagedCloudMediaType(cloud, "movie", syncStamp)
        val seriesSnapshot = syncPagedCloudMediaType(cloud, "series", syncStamp)
        if (!movieSnapshot.complete || !seriesSnapshot.complete) {
            // Do not lose local rows when cloud discovery ended early.
            // Mark the new snapshot incomplete and keep old cache visible.
            meta.put(CatalogMetaEntity("discovery:complete", "0"))
            Log.w(
                "CatalogRepository",
                "Paged cloud snapshot incomplete movie=" +
                    "${movieSnapshot.complete}/${movieSnapshot.total} series=" +
                    "${seriesSnapshot.complete}/${seriesSnapshot.total}; keeping cached rows"
            )
            // A bootstrap that saves any rows ends the run here. discovery:complete stays "0", so
            // the next call tries the full paged sync again.
            val bootstrapped = preloadCloudBootstrap(cloud)
            if (bootstrapped > 0) return@withContext bootstrapped

            val manifest = try {
                cloud.discoveryManifest(IptvCloudConfig.APP_KEY)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                null
            }
            // A manifest that failed to load, and so is null, still goes on with the allowed rail
            // keys, but a manifest that loaded with ok false stops the run with 0.
            if (manifest != null && !manifest.ok) return@withContext 0
            val movieRails = manifest?.rails?.movie.orEmpty().filter { it.key.isNotBlank() }
            val seriesRails = manifest?.rails?.series.orEmpty().filter { it.key.isNotBlank() }
            // Without manifest rails, fall back to the allowed rail keys with no expected count.
            val movieTargets = if (movieRails.isNotEmpty()) {
                movieRails.map { it.key to it.count }
            } else {
                allowedCloudMovieRailKeys().map { it to 0 }
            }
            val seriesTargets = if (seriesRails.isNotEmpty()) {
                seriesRails.map { it.key to it.count }
            } else {
                allowedCloudSeriesRailKeys().map { it to 0 }
            }
            var inserted = 0
            // Each rail is fetched on its own; preloadOneCloudRail skips rails whose cached count
            // already meets the expected count.
            for ((railKey, expectedCount) in movieTargets) {
                inserted += preloadOneCloudRail(cloud, "movie", railKey, expectedCount, force)
            }
            for ((railKey, expectedCount) in seriesTargets) {
                inserted += preloadOneCloudRail(cloud, "series", railKey, expectedCount, force)
            }
            return@withContext inserted
        }
        // For example, versions "v7" and "" give "v7", and two blank versions give the sync stamp
        // as text.
        val version = listOf(movieSnapshot.version, seriesSnapshot.version)
            .filter { it.isNotBlank() }
            .joinToString(":")
            .ifBlank { syncStamp.toString() }
        // The complete flag and the last-sync stamp are written last, so they only say complete
        // after the version and totals are stored.
        meta.put(CatalogMetaEntity("discovery:manifest:version", version))
        meta.put(CatalogMetaEntity("discovery:movie:total", movieSnapshot.total.toString()))
        meta.put(CatalogMetaEntity("discovery:series:total", seriesSnapshot.total.toString()))
        meta.put(CatalogMetaEntity("discovery:complete", "1"))
        meta.put(CatalogMetaEntity("discovery:last_sync", System.currentTimeMillis().toString()))
        movieSnapshot.imported + seriesSnapshot.imported
    }

    // The cloud media snapshot is synced page by page: each page is fetched, checked, stored in
    // chunks, and the stored rows are reconciled against the total reported by the server.
    private suspend fun syncPagedCloudMediaType(
        cloud: IptvCloudApi,
        mediaType: String,
        syncStamp: Long,
    ): CloudMediaSnapshotResult {
        // -1 means no page has reported a total yet; the first page fixes it.
        var total = -1
        var offset = 0
        var syncVersion = ""
        var imported = 0
        var acceptedPageRows = 0
        var pagesFetched = 0

        // At most 64 pages of 500 per media type, so up to 32,000 rows can be read in one sync.
        while (pagesFetched < CLOUD_MEDIA_MAX_PAGES_PER_TYPE) {
            val page = try {
                cloud.discoveryItems(
                    appKey = IptvCloudConfig.APP_KEY,
                    mediaType = mediaType,
                    limit = CLOUD_MEDIA_PAGE_LIMIT,
                    offset = offset,
                )
            } catch (e: CancellationException) {
                throw e
            } catch (error: Throwable) {
                Log.w(TAG, "Cloud page failed type=$mediaType offset=$offset", error)
                null
            } ?: return CloudMediaSnapshotResult(mediaType, false, imported, total.coerceAtLeast(0), syncVersion)
            if (!page.ok) {
                Log.w(TAG, "Cloud page not ok type=$mediaType offset=$offset error=${page.error}")
                return CloudMediaSnapshotResult(mediaType, false, imported, page.total.coerceAtLeast(0), page.version.orEmpty())
            }
            if (total < 0) total = page.total.coerceAtLeast(0)
            // A later page with a different non-negative total aborts the sync; negative totals on
            // later pages are not compared.
            if (page.total >= 0 && total != page.total) {
                Log.w(TAG, "Cloud total changed during sync type=$mediaType old=$total new=${page.total}")
                return CloudMediaSnapshotResult(mediaType, false, imported, page.total, page.version.orEmpty())
            }
            if (syncVersion.isBlank()) syncVersion = page.version.orEmpty()
            // The first non-blank version pins the snapshot. A later page with another non-blank
            // version aborts, while blank versions on later pages are accepted.
            if (syncVersion.isNotBlank() && !page.version.isNullOrBlank() && syncVersion != page.version) {
                Log.w(TAG, "Cloud version changed during sync type=$mediaType")
                return CloudMediaSnapshotResult(mediaType, false, imported, total.coerceAtLeast(0), page.version.orEmpty())
            }

            // Items without a rail key are dropped, yet they still count in the page's row count.
            // The position is the server's when positive, otherwise offset + index + 1; for
            // example offset 500 and index 0 give 501.
            val pageTitles = page.items.mapIndexedNotNull { index, item ->
                val railKey = item.railKey?.trim().orEmpty()
                if (railKey.isBlank()) {
                    null
                } else {
                    val pagePosition = item.position?.takeIf { it > 0 } ?: (offset + index + 1)
                    item.toCloudCatalogTitleEntity(
                        mediaType = mediaType,
                        railKey = railKey,
                        position = pagePosition,
                        now = syncStamp,
                    )
                }
            }
            if (pageTitles.isNotEmpty()) {
                // Written in upserts of 200 rows each, so a page of 500 titles takes three calls.
                pageTitles.chunked(CLOUD_CATALOG_TITLE_WRITE_CHUNK_SIZE).forEach { chunk ->
                    cloudTitles.upsertAll(chunk)
                }
                imported += pageTitles.size
            }
            // The server's rowCount is used when positive, otherwise the number of items received,
            // so filtered-out items still move the offset forward.
            val pageRowCount = page.rowCount.takeIf { it > 0 } ?: page.items.size
            acceptedPageRows += pageRowCount

            // The server's nextOffset is used only if it moves forward. For example, offset 500
            // with nextOffset 0 and 500 rows gives 1000.
            val safeNextOffset = page.nextOffset.takeIf { it > offset } ?: (offset + pageRowCount)
            // For example, a total of 1200 fetches pages at 0, 500 and 1000. After the third, 1200
            // is not below 1200, so the loop stops with pagesFetched at 2.
            val shouldContinue = page.hasMore && safeNextOffset < total.coerceAtLeast(0)
            if (!shouldContinue) break
            // A page that reports more rows but consumed none would repeat the same offset
            // forever, so it ends the sync as incomplete.
            if (pageRowCount <= 0 || safeNextOffset <= offset) {
                Log.w(TAG, "Cloud pagination stalled type=$mediaType offset=$offset total=$total")
                return CloudMediaSnapshotResult(mediaType, false, imported, total.coerceAtLeast(0), syncVersion)
            }
            offset = safeNextOffset
            pagesFetched += 1
            yield()
        }

        // Reached only when the loop ran out of page budget instead of breaking on the last page.
        if (pagesFetched >= CLOUD_MEDIA_MAX_PAGES_PER_TYPE) {
            Log.w(TAG, "Cloud pagination exceeded safety page limit type=$mediaType total=$total")
            return CloudMediaSnapshotResult(mediaType, false, imported, total.coerceAtLeast(0), syncVersion)
        }

        val expectedTotal = total.coerceAtLeast(0)
        // Counts rows of this media type that carry this run's stamp, meaning rows written or
        // refreshed in this sync.
        val usableAfterSync = cloudTitles.countMediaTypeUpdatedAt(mediaType, syncStamp)
        // The consumed rows must equal the total exactly. For example, a total of 1200 with pages
        // of 500, 500 and 180 is a mismatch: nothing is deleted and the result is incomplete.
        if (total < 0 || acceptedPageRows != total || (total != 0 && usableAfterSync <= 0)) {
            Log.w(
                TAG,
                "Cloud snapshot row mismatch type=$mediaType expected=$total consumed=$acceptedPageRows usable=$usableAfterSync imported=$imported",
            )
            return CloudMediaSnapshotResult(mediaType, false, imported, expectedTotal, syncVersion)
        }
        // Only after a full match are rows with any other stamp removed. The result is complete
        // only if the remaining count equals the stamped count.
        cloudTitles.deleteMediaTypeNotUpdatedAt(mediaType, syncStamp)
        val usable = cloudTitles.countMediaType(mediaType)
        Log.i(TAG, "Cloud snapshot complete type=$mediaType rawTotal=$total usableRows=$usable imported=$imported pages=${pagesFetched + 1}")
        return CloudMediaSnapshotResult(mediaType, usable == usableAfterSync, imported, expectedTotal, syncVersion)
    }

    private suspend fun preloadCloudBootstrap(cloud: IptvCloudApi): Int {
        // Failures count as "no data", but cancellation is passed on.
        val response = runCatching {
            cloud.discoveryBootstrap(
                IptvCloudConfig.APP_KEY,
                80
            )
        }.onFailure { if (it is CancellationException) throw it }.getOrNull()
        // A failed or not-ok bootstrap saves nothing and returns 0, so the caller moves on to the
        // per-rail fallback.
        if (response == null || !response.ok) return 0
        val movie = response.rails?.movie.orEmpty()
        val series = response.rails?.series.orEmpty()
        if (movie.isEmpty() && series.isEmpty()) return 0

        var total = 0
        total += saveBootstrapRails("movie", movie)
        total += saveBootstrapRails("series", series)

        if (total > 0) {
            // The version is written only when rows were saved; the bootstrap never sets
            // discovery:complete.
            val version = response.manifest?.version.orEmpty().ifBlank { System.currentTimeMillis().toString() }
            meta.put(CatalogMetaEntity("discovery:manifest:version", version))
        }
        return total
    }

    private suspend fun saveBootstrapRails(mediaType: String, rails: List<CloudDiscoveryRailBundle>): Int {
        val now = System.currentTimeMillis()
        var total = 0
        for (rail in rails) {
            val railKey = rail.key.trim()
            if (railKey.isBlank()) continue
            // Positions are 1-based in list order, and items that cannot make a valid title entity
            // are dropped.
            val rows = rail.items.mapIndexedNotNull { index, item ->
                item.toCloudCatalogTitleEntity(mediaType, railKey, index + 1, now)
            }
            if (rows.isEmpty()) continue
            val before = cloudTitles.countRail(mediaType, railKey)
            // For example, 150 cached rows and 100 new ones allow replacing, since 200 is at least
            // 150. With 300 cached, the new rows are merged in and the rail is pruned with a
            // keepLimit of max(100, 80), which is 100.
            val replace = canReplaceCachedRows(before, rows.size)
            db.withTransaction {
                if (replace) {
                    saveBootstrapRails(true, mediaType, railKey, rows)
                } else {
                    cloudTitles.upsertAll(rows)
                    cloudTitles.pruneRailBeyond(
                        mediaType = mediaType,
                        railKey = railKey,
                        keepLimit = maxOf(rows.size, 80)
                    )
                }
            }
            // Counts rows written, not the net number of new titles.
            total += rows.size
        }
        return total
    }

    private suspend fun preloadOneCloudRail(
        cloud: IptvCloudApi,
        mediaType: String,
        railKey: String,
        expectedCount: Int,
        force: Boolean
    ): Int {
        // A failed count reads as 0, so the rail is fetched again.
        val before = runCatching { cloudTitles.countRail(mediaType, railKey) }
            .onFailure { if (it is CancellationException) throw it }
            .getOrDefault(0)
        // Skip the download when the cached rail is already complete enough.
        if (!force && before > 0 && (expectedCount <= 0 || before >= expectedCount)) return 0
        val response = runCatching {
            cloud.discoveryRail(
                IptvCloudConfig.APP_KEY,
                mediaType,
                railKey,
                200
            )
        }.onFailure { if (it is CancellationException) throw it }.getOrNull()
        val rows = response?.items.orEmpty()
        if (response == null || !response.ok || rows.isEmpty()) return 0

        val now = System.currentTimeMillis()
        val entities = rows.mapIndexedNotNull { index, item ->
            item.toCloudCatalogTitleEntity(mediaType, railKey, index + 1, now)
        }
        if (entities.isEmpty()) return 0

        // The replace path runs the PreloadOneCloudRail helper inside the transaction; the merge
        // path upserts and then prunes with a keepLimit of max(rows, 200).
        val replace = canReplaceCachedRows(before, entities.size)
        db.withTransaction {
            if (replace) {
                PreloadOneCloudRail(true, this@CatalogRepository, mediaType, railKey, entities)()
            } else {
                cloudTitles.upsertAll(entities)
                cloudTitles.pruneRailBeyond(
                    mediaType = mediaType,
                    railKey = railKey,
                    keepLimit = maxOf(entities.size, 200)
                )
            }
        }
        return entities.size
    }

    /**
     * Builds one cloud title row from a rail item, or returns null when no usable title is left
     * after the fallback chain, cleaning and the catalog filters.
     */
    private fun CloudRailItem.toCloudCatalogTitleEntity(
        mediaType: String,
        railKey: String,
        position: Int,
        now: Long,
    ): CloudCatalogTitleEntity? {
        val displayTitle = title?.trim().orEmpty()
            .ifBlank { originalTitle?.trim().orEmpty() }
            .ifBlank { catalogTitle?.trim().orEmpty() }
            .ifBlank { providerTitle?.trim().orEmpty() }
        if (displayTitle.isBlank()) return null
        val parsed = MediaTitleNormalizer.parse(displayTitle)
        // The parsed clean title is stored; if parsing leaves nothing, the raw display title is
        // used.
        val canonical = parsed.cleanTitle.ifBlank { displayTitle }
        if (canonical.isBlank() || MediaTitleNormalizer.isBadDisplayTitle(canonical)) return null
        if (MediaCatalogFilter.shouldSkipTitle(canonical)) return null
        val searchKey = MediaTitleNormalizer.normalizedSearchKey(canonical)
        if (searchKey.isBlank()) return null
        val tmdbId = this.tmdbId?.takeIf { it > 0L }
        val imdbId = this.imdbId?.trim()?.takeIf { it.isNotBlank() }
        // TMDB id first, then IMDb id. Items with neither are keyed by rail, position and the
        // search key's hash, so the same title at another position gets another key.
        val itemKey = when {
            tmdbId != null -> "tmdb:$tmdbId"
            imdbId != null -> "imdb:$imdbId"
            else -> "$railKey:$position:${searchKey.hashCode()}"
        }
        return CloudCatalogTitleEntity(
            mediaType = mediaType,
            railKey = railKey,
            cloudId = itemKey,
            position = position,
            title = canonical,
            normalizedTitle = searchKey,
            posterUrl = poster?.trim()?.takeIf { it.isNotBlank() },
            backdropUrl = backdrop?.trim()?.takeIf { it.isNotBlank() },
            overview = overview?.trim()?.takeIf { it.isNotBlank() },
            year = year ?: parsed.year,
            rating = rating?.takeIf { it > 0.0 },
            tmdbId = tmdbId,
            imdbId = imdbId,
            updatedAt = now,
        )
    }

    /**
     * Loads every stored movie once and builds in-memory lookups for rail matching, so matching a
     * rail costs no per-item index query.
     */
    private suspend fun buildMovieDiscoveryIndex(): MovieDiscoveryIndex {
        val byName = movies.listAllForSync().filterNot { MediaCatalogFilter.shouldSkipTitle(it.name) }
        // With toMap, when two movies share a TMDB id, the later one in the list wins.
        val byTmdb = byName.mapNotNull { movie -> movie.tmdbId?.takeIf { it > 0L }?.let { it to movie } }
            .toMap()
        val byTitleYear = LinkedHashMap<String, MovieEntity>()
        val byTitle = LinkedHashMap<String, MovieEntity>()
        for (movie in byName) {
            val key = matchTitleKey(movie.name)
            if (key.isBlank()) continue
            // putIfAbsent keeps the first movie per title key. Year keys look like "matrix#1999".
            byTitle.putIfAbsent(key, movie)
            // Only plausible release years are indexed.
            val year = movie.year
            if (year != null && year in 1900..2100) {
                byTitleYear.putIfAbsent("$key#$year", movie)
            }
        }
        return MovieDiscoveryIndex(byTmdb, byTitleYear, byTitle)
    }

    private suspend fun buildSeriesDiscoveryIndex(): SeriesDiscoveryIndex {
        // Same index as for movies, built from every stored series.
        val byName = series.listAllForSync().filterNot { MediaCatalogFilter.shouldSkipTitle(it.name) }
        val byTmdb = byName.mapNotNull { item -> item.tmdbId?.takeIf { it > 0L }?.let { it to item } }
            .toMap()
        val byTitleYear = LinkedHashMap<String, SeriesEntity>()
        val byTitle = LinkedHashMap<String, SeriesEntity>()
        for (item in byName) {
            val key = matchTitleKey(item.name)
            if (key.isBlank()) continue
            byTitle.putIfAbsent(key, item)
            // Only plausible release years are indexed.
            val year = item.year
            if (year != null && year in 1900..2100) {
                byTitleYear.putIfAbsent("$key#$year", item)
            }
        }
        return SeriesDiscoveryIndex(byTmdb, byTitleYear, byTitle)
    }

    /**
     * Rebuilds one movie rail from cloud items by matching each to a local movie. Positions are
     * renumbered over matches only, so items A (unmatched), B and C become B=1 and C=2.
     */
    private suspend fun syncMovieDiscoveryRail(
        railKey: String,
        items: List<CloudRailItem>,
        index: MovieDiscoveryIndex,
    ): Int {
        val now = System.currentTimeMillis()
        val mapped = ArrayList<DiscoveryRailEntity>()
        var position = 0
        for (item in items) {
            val match = matchMovieDiscoveryItem(item, index) ?: continue
            position += 1
            mapped.add(
                DiscoveryRailEntity(
                    mediaType = "movie",
                    railKey = railKey,
                    itemId = match.streamId,
                    position = position,
                    tmdbId = item.tmdbId?.takeIf { it > 0L },
                    updatedAt = now,
                ),
            )
            // Metadata is written for each match at once, before the rail rows are replaced.
            applyMovieDiscoveryMetadata(match, item, now)
        }
        // The rail is cleared even when nothing matched, which leaves it empty.
        discoveryRails.clearRail("movie", railKey)
        if (mapped.isNotEmpty()) {
            discoveryRails.upsertAll(mapped)
        }
        return mapped.size
    }

    /**
     * Same rebuild for a series rail, using the series index and series metadata writes.
     */
    private suspend fun syncSeriesDiscoveryRail(
        railKey: String,
        items: List<CloudRailItem>,
        index: SeriesDiscoveryIndex,
    ): Int {
        val now = System.currentTimeMillis()
        val rows = ArrayList<DiscoveryRailEntity>()
        var order = 0
        for (item in items) {
            val match = matchSeriesDiscoveryItem(item, index) ?: continue
            order += 1
            rows += DiscoveryRailEntity(
                mediaType = "series",
                railKey = railKey,
                itemId = match.seriesId,
                position = order,
                tmdbId = item.tmdbId?.takeIf { it > 0 },
                updatedAt = now,
            )
            applySeriesDiscoveryMetadata(match, item, now)
        }
        discoveryRails.clearRail("series", railKey)
        if (rows.isNotEmpty()) {
            discoveryRails.upsertAll(rows)
        }
        return rows.size
    }

    private suspend fun matchMovieDiscoveryItem(
        item: CloudRailItem,
        index: MovieDiscoveryIndex,
    ): MovieEntity? {
        // Lookup order: TMDB id, then for each title the exact title-and-year key and then the
        // title key, and only after every title misses, a full-text search per title.
        item.tmdbId?.takeIf { it > 0 }?.let { tmdbId ->
            index.byTmdb[tmdbId]?.let { return it }
        }
        for (title in discoveryTitles(item)) {
            val titLower = matchTitleKey(title)
            if (titLower.isBlank()) continue
            // The year is only used when it lies in 1900..2100; otherwise only the plain title key
            // is tried.
            item.year?.takeIf { it in 1900..2100 }?.let { year ->
                index.byTitleYear["$titLower#$year"]?.let { return it }
            }
            index.byTitle[titLower]?.let { return it }
        }
        for (title in discoveryTitles(item)) {
            val query = ftsQuery(title)
            if (query.isBlank()) continue
            // The first full-text hit is taken with no year check, so this is the loosest match.
            movies.findFirstByFts(query)?.let { return it }
        }
        return null
    }

    private suspend fun matchSeriesDiscoveryItem(
        item: CloudRailItem,
        index: SeriesDiscoveryIndex,
    ): SeriesEntity? {
        // Same lookup order as matchMovieDiscoveryItem, against the series index and series
        // search.
        item.tmdbId?.takeIf { it > 0 }?.let { tmdbId ->
            index.byTmdb[tmdbId]?.let { return it }
        }
        for (title in discoveryTitles(item)) {
            val titLower = matchTitleKey(title)
            if (titLower.isBlank()) continue
            item.year?.takeIf { it in 1900..2100 }?.let { year ->
                index.byTitleYear["$titLower#$year"]?.let { return it }
            }
            index.byTitle[titLower]?.let { return it }
        }
        for (title in discoveryTitles(item)) {
            val query = ftsQuery(title)
            if (query.isBlank()) continue
            series.findFirstByFts(query)?.let { return it }
        }
        return null
    }

    private suspend fun applyMovieDiscoveryMetadata(
        match: MovieEntity,
        item: CloudRailItem,
        now: Long,
    ) {
        // The first discovery title replaces the stored name unless it looks like a bad display
        // title; the year is only taken when it is plausible.
        val title = discoveryTitle(item)?.takeIf {
            it.isNotBlank() && !MediaTitleNormalizer.isBadDisplayTitle(it)
        }
        movies.updateMetadata(
            streamId = match.streamId,
            name = title ?: match.name,
            posterUrl = item.poster?.trim()?.takeIf { it.isNotBlank() },
            year = item.year?.takeIf { it in 1900..2100 } ?: match.year,
            tmdbId = item.tmdbId?.takeIf { it > 0 },
            overview = item.overview?.trim()?.takeIf { it.isNotBlank() },
            rating = item.rating?.takeIf { it > 0.0 },
            backdropUrl = item.backdrop?.trim()?.takeIf { it.isNotBlank() },
            updatedAt = now,
            metadataUpdatedAt = now,
        )
    }

    private suspend fun applySeriesDiscoveryMetadata(
        match: SeriesEntity,
        item: CloudRailItem,
        now: Long,
    ) {
        // Same write as applyMovieDiscoveryMetadata, against the series DAO.
        val title = discoveryTitle(item)?.takeIf {
            it.isNotBlank() && !MediaTitleNormalizer.isBadDisplayTitle(it)
        }
        series.updateMetadata(
            seriesId = match.seriesId,
            name = title ?: match.name,
            posterUrl = item.poster?.trim()?.takeIf { it.isNotBlank() },
            year = item.year?.takeIf { it in 1900..2100 } ?: match.year,
            tmdbId = item.tmdbId?.takeIf { it > 0 },
            overview = item.overview?.trim()?.takeIf { it.isNotBlank() },
            rating = item.rating?.takeIf { it > 0.0 },
            backdropUrl = item.backdrop?.trim()?.takeIf { it.isNotBlank() },
            updatedAt = now,
            metadataUpdatedAt = now,
        )
    }

    private fun discoveryTitle(item: CloudRailItem): String? =
        discoveryTitles(item).firstOrNull()

    /**
     * Tries title, original title, provider title and catalog title in that order, cleans each,
     * drops blank or filtered ones, and removes duplicates while keeping the first order.
     */
    private fun discoveryTitles(item: CloudRailItem): List<String> =
        listOf(item.title, item.originalTitle, item.providerTitle, item.catalogTitle)
            .mapNotNull { raw ->
                val title = raw?.trim().orEmpty()
                if (title.isBlank()) return@mapNotNull null
                val cleaned = MediaTitleNormalizer.parse(title).cleanTitle.ifBlank { title }
                cleaned.takeIf {
                    it.isNotBlank() &&
                        !MediaTitleNormalizer.isBadDisplayTitle(it) &&
                        !MediaCatalogFilter.shouldSkipTitle(it)
                }
            }
            .toSet()
            .toList()

    /**
     * Builds the key used by the discovery indexes, or "" for titles to skip. For example, a
     * parsed title "Amélie & the Pt 2" loses its accent, gets "and" for "&", drops "the" and "pt",
     * and becomes "amelieand2".
     */
    private fun matchTitleKey(raw: String): String {
        val cleanTitle = MediaTitleNormalizer.parse(raw).cleanTitle
        val parsedTitle = cleanTitle.takeIf { it.isNotBlank() } ?: raw
        if (MediaTitleNormalizer.isBadDisplayTitle(parsedTitle)) return ""
        if (MediaCatalogFilter.shouldSkipTitle(parsedTitle)) return ""
        val decomposed = Normalizer.normalize(parsedTitle, Normalizer.Form.NFD)
        val diacritics = Regex("\\p{Mn}+")
        // Only a-z and 0-9 survive the last step, so a title written entirely in a non-Latin
        // script becomes "", and the callers skip it.
        return diacritics.replace(decomposed, "")
            .lowercase()
            .replace("&", " and ")
            .replace(Regex("\\b(?:the|a|an)\\b"), " ")
            .replace(Regex("\\b(?:part|pt)\\b"), " ")
            .replace(Regex("[^a-z0-9]+"), "")
            .trim()
    }

    /**
     * Rebuilds every allowed movie and series rail from stored cloud titles, matching each row to
     * a local row and writing metadata on the way. Returns the rail rows written.
     */
    suspend fun rebuildMatchedDiscoveryRailsFromCloudCatalog(): Int = withContext(Dispatchers.IO) {
        var totalRows = 0
        val now = System.currentTimeMillis()
        allowedCloudMovieRailKeys().forEach { railKey ->
            val rows = cloudTitles.listRailAll("movie", railKey)
            // The 500 cap only limits the initial capacity; the list still grows to every matched
            // row.
            val buffered = ArrayList<DiscoveryRailEntity>(rows.size.coerceAtMost(500))
            var position = 0
            rows.forEach { row ->
                val match = matchMovieCloudTitle(row) ?: return@forEach
                position++
                buffered.add(
                    DiscoveryRailEntity(
                        mediaType = "movie", railKey = railKey,
                        itemId = match.streamId, position = position,
                        tmdbId = row.tmdbId?.takeIf { it > 0L }, updatedAt = now
                    )
                )
                // Backfill metadata on the matched title from the cloud row.
                applyMovieCloudTitleMetadata(match, row, now)
            }
            // One transaction per rail.
            db.withTransaction { RebuildMatchedMovieRail(this@CatalogRepository, railKey, buffered)() }
            totalRows += buffered.size
            // yield between rails lets cancellation and other coroutines in before the next rail
            // is processed.
            yield()
        }
        allowedCloudSeriesRailKeys().forEach { railKey ->
            val rows = cloudTitles.listRailAll("series", railKey)
            val buffered = ArrayList<DiscoveryRailEntity>(rows.size.coerceAtMost(500))
            var position = 0
            rows.forEach { row ->
                val match = matchSeriesCloudTitle(row) ?: return@forEach
                position++
                buffered.add(
                    DiscoveryRailEntity(
                        mediaType = "series", railKey = railKey,
                        itemId = match.seriesId, position = position,
                        tmdbId = row.tmdbId?.takeIf { it > 0L }, updatedAt = now
                    )
                )
                // Series rows get the same metadata backfill as movies.
                applySeriesCloudTitleMetadata(match, row, now)
            }
            db.withTransaction { RebuildMatchedSeriesRail(this@CatalogRepository, railKey, buffered)() }
            totalRows += buffered.size
            yield()
        }
        // The stamp is written after all rails, so observers of matchedDiscoveryRailsRevisionFlow
        // reload only once the rebuild is done.
        meta.put(CatalogMetaEntity("provider_cloud_filter:last", now.toString()))
        totalRows
    }

    private suspend fun matchMovieCloudTitle(row: CloudCatalogTitleEntity): MovieEntity? {
        val tid = row.tmdbId
        if (tid != null && tid > 0L) {
            movies.byTmdbId(tid)?.let { return it }
        }
        // Up to three title keys, with blanks and duplicates dropped, are each tried with the
        // row's year. The first key that finds a variant wins, before falling back to full-text
        // search.
        val norms = listOf(
            row.normalizedTitle,
            MediaTitleNormalizer.normalizedSearchKey(row.title),
            MediaTitleNormalizer.normalizedSearchKeyFromCleanTitle(row.title),
        ).filter { it.isNotBlank() }.toSet()
        for (k in norms) {
            movies.variantsByNormalizedTitle(k, row.year, 1).firstOrNull()?.let { return it }
        }
        val q = ftsQuery(row.title)
        return if (q.isNotBlank()) movies.findFirstByFts(q) else null
    }

    private suspend fun matchSeriesCloudTitle(row: CloudCatalogTitleEntity): SeriesEntity? {
        val tid = row.tmdbId
        if (tid != null && tid > 0L) {
            series.byTmdbId(tid)?.let { return it }
        }
        // Same three-step match as matchMovieCloudTitle, against the series DAO.
        val norms = listOf(
            row.normalizedTitle,
            MediaTitleNormalizer.normalizedSearchKey(row.title),
            MediaTitleNormalizer.normalizedSearchKeyFromCleanTitle(row.title),
        ).filter { it.isNotBlank() }.toSet()
        for (k in norms) {
            series.variantsByNormalizedTitle(k, row.year, 1).firstOrNull()?.let { return it }
        }
        val q = ftsQuery(row.title)
        return if (q.isNotBlank()) series.findFirstByFts(q) else null
    }

    private suspend fun applyMovieCloudTitleMetadata(
        existing: MovieEntity,
        row: CloudCatalogTitleEntity,
        now: Long,
    ) {
        // The cloud title replaces the name unless it is blank or a bad display title, and a year
        // outside 1900..2100 keeps the stored year.
        movies.updateMetadata(
            streamId = existing.streamId,
            name = row.title.takeIf { it.isNotBlank() && !MediaTitleNormalizer.isBadDisplayTitle(it) } ?: existing.name,
            posterUrl = row.posterUrl,
            year = row.year?.takeIf { it in 1900..2100 } ?: existing.year,
            tmdbId = row.tmdbId?.takeIf { it > 0L },
            overview = row.overview,
            rating = row.rating?.takeIf { it > 0.0 },
            backdropUrl = row.backdropUrl,
            metadataUpdatedAt = now,
            updatedAt = now,
        )
    }

    private suspend fun applySeriesCloudTitleMetadata(
        existing: SeriesEntity,
        row: CloudCatalogTitleEntity,
        now: Long,
    ) {
        // Same write as applyMovieCloudTitleMetadata, against the series DAO.
        series.updateMetadata(
            seriesId = existing.seriesId,
            name = row.title.takeIf { it.isNotBlank() && !MediaTitleNormalizer.isBadDisplayTitle(it) } ?: existing.name,
            posterUrl = row.posterUrl,
            year = row.year?.takeIf { it in 1900..2100 } ?: existing.year,
            tmdbId = row.tmdbId?.takeIf { it > 0L },
            overview = row.overview,
            rating = row.rating?.takeIf { it > 0.0 },
            backdropUrl = row.backdropUrl,
            metadataUpdatedAt = now,
            updatedAt = now,

        )
    }

    suspend fun liveChannels(categoryId: Long): List<LibraryItem> {
        suspend fun query(): List<LibraryItem> {
            return live.listByCategory(categoryId)
                .filterNot { MediaCatalogFilter.shouldSkipLiveTitle(it.name) }
                .map { ch ->
                    LibraryItem(
                        key = "LIVE:${ch.streamId}",
                        type = ContentType.LIVE,
                        id = ch.streamId,
                        title = ch.name,
                        posterUrl = ch.logoUrl,
                    )
                }
        }
        // The first read has no network cost. Only an empty category triggers ensureCategoryFresh,
        // which can throw when nothing is stored and the refresh fails.
        var rows = query()
        if (rows.isEmpty()) {
            ensureCategoryFresh(CatalogType.LIVE, categoryId)
            rows = query()
        }
        return rows
    }

    suspend fun liveChannelById(streamId: Long): LibraryItem? {
        // With id 0, ensureCategoryFresh returns at once, so this is only a local lookup.
        ensureCategoryFresh(CatalogType.LIVE, 0L)
        return withContext(Dispatchers.IO) {
            live.byId(streamId)?.let { ch ->
                LibraryItem(
                    key = "LIVE:${ch.streamId}",
                    type = ContentType.LIVE,
                    id = ch.streamId,
                    title = ch.name,
                    posterUrl = ch.logoUrl,
                )
            }
        }
    }
    /** Tên + URL logo (một truy vấn). */
    suspend fun liveLiteByIds(ids: List<Long>): Map<Long, Pair<String, String?>> =
        withContext(Dispatchers.IO) {
            LiveLiteLookup(this@CatalogRepository, ids).find()
        }

    /**
     * Tìm cục bộ (FTS / LIKE).
     */
    suspend fun searchProviderCatalog(
        type: CatalogType,
        query: String,
        limit: Int = 120,
    ): List<LibraryItem> = withContext(Dispatchers.IO) {
        val q = query.trim()
        // For example, "50% Off_" becomes "50 off": lowercased, cut to 120 characters, with double
        // quotes, %, _ and single quotes removed.
        val raw = q.lowercase().take(120).replace("\"", "").replace("%", "").replace("_", "").replace("'", "")
        val safeLike = raw
        // A query made only of stripped characters, such as "%%", returns an empty list.
        if (safeLike.isEmpty()) return@withContext emptyList()

        // The cap is clamped to 30..140, so a limit of 10 still allows up to 30 results.
        val cap = limit.coerceIn(30, 140)
        val out = ArrayList<LibraryItem>()
        val seen = HashSet<String>()
        fun add(item: LibraryItem) {
            // Keys dedupe results across the full-text and LIKE passes, so a movie found by both
            // appears once.
            if (seen.add(item.key) && out.size < cap) out.add(item)
        }

        fun movieItem(m: MovieEntity) = LibraryItem(
            key = "MOVIE:${m.streamId}",
            type = ContentType.MOVIE,
            id = m.streamId,
            title = m.name,
            posterUrl = m.posterUrl,
        )
        fun seriesItem(s: SeriesEntity) = LibraryItem(
            key = "SERIES:${s.seriesId}",
            type = ContentType.SERIES,
            id = s.seriesId,
            title = s.name,
            posterUrl = s.posterUrl,
        )
        fun liveItem(l: LiveChannelEntity) = LibraryItem(
            key = "LIVE:${l.streamId}",
            type = ContentType.LIVE,
            id = l.streamId,
            title = l.name,
            posterUrl = l.logoUrl,
        )

        when (type) {
            CatalogType.MOVIE -> {
                val fts = ftsQuery(q)
                // The full-text pass uses the trimmed original query; the LIKE pass then only
                // fills the space left under the cap.
                if (fts.isNotBlank()) movies.searchProviderSnapshotFts(fts, cap).forEach { add(movieItem(it)) }
                if (out.size < cap) {
                    movies.searchProviderSnapshot(safeLike, cap - out.size).forEach { add(movieItem(it)) }
                }
            }
            CatalogType.SERIES -> {
                val fts = ftsQuery(q)
                if (fts.isNotBlank()) series.searchProviderSnapshotFts(fts, cap).forEach { add(seriesItem(it)) }
                if (out.size < cap) {
                    series.searchProviderSnapshot(safeLike, cap - out.size).forEach { add(seriesItem(it)) }
                }
            }
            CatalogType.LIVE -> {
                // Live channels use the LIKE pass only.
                live.searchProviderSnapshot(safeLike, cap).forEach { add(liveItem(it)) }
            }
        }
        out
    }

    // ===== LIVE provider search index =====
    // Rebuilds the live index from the provider when it is empty or older than TTL_48H,
    // keeping only streams of visible categories (or uncategorised ones).
    suspend fun ensureLiveProviderSearchIndex() {
        val now = System.currentTimeMillis()
        val last = meta.get("live_search_index:last")?.toLongOrNull() ?: 0L
        val existing = live.countAll()
        if (existing > 0 && now - last <= TTL_48H) return
        ensureCategoriesLoaded(CatalogType.LIVE)
        val byCat = cats.list(CatalogType.LIVE)
        val catNames = byCat.associate { it.categoryId to it.name }
        val allowedCats = visibleCategoryEntities(CatalogType.LIVE).map { it.categoryId }.toHashSet()
        // Streams with a non-numeric or missing category id map to 0 and are kept. When no
        // category is visible, every stream is kept.
        val all = provider.liveStreamsAll().mapNotNull { item ->
            val cid = item.categoryId?.toLongOrNull() ?: 0L
            if (cid > 0 && allowedCats.isNotEmpty() && cid !in allowedCats) null
            else item.toLiveEntity(cid, catNames[cid])
        }
        // An empty provider list leaves the old table and stamp alone, so the next call tries
        // again.
        if (all.isEmpty()) return
        // Clearing and inserting in one transaction means readers never see an empty live table
        // partway through.
        db.withTransaction {
            live.clearAll()
            live.upsertAll(all)
        }
        meta.put(CatalogMetaEntity("live_search_index:last", now.toString()))
    }

    private suspend fun importMissingSelectedMediaCategories(type: CatalogType): LocalCatalogBuildResult {
        if (type != CatalogType.MOVIE && type != CatalogType.SERIES) {
            return LocalCatalogBuildResult(type)
        }
        val visible = visibleCategoryEntities(type).ifEmpty { allVisibleCategoryEntities(type) }
        if (visible.isEmpty()) return LocalCatalogBuildResult(type)
        // A category counts as missing when its catKey stamp is absent, 0 or unparsable.
        val missing = visible.filter { category ->
            val imported = meta.get(catKey(type, category.categoryId))?.toLongOrNull() ?: 0L
            imported <= 0L
        }
        if (missing.isEmpty()) return LocalCatalogBuildResult(type, categories = visible.size, items = 0, failedCategories = 0)
        val result = importLocalMediaCategories(
            type = type,
            categories = missing,
            onProgress = null
        )
        val now = System.currentTimeMillis()
        // Stamps the local catalog key for the type after importing, even when some categories
        // failed.
        meta.put(CatalogMetaEntity(localCatalogKey(type), now.toString()))
        return result
    }

    suspend fun rebuildLocalMediaCatalog(
        type: CatalogType,
        forceClear: Boolean = true,
        onProgress: ((Int, Int, Int) -> Unit)? = null
    ): LocalCatalogBuildResult = withContext(Dispatchers.IO) {
        // Delegates to rebuildLocalMediaCatalogWork with the type and the progress callback, on
        // the IO dispatcher.
        rebuildLocalMediaCatalogWork(
            type = type,
            onProgress = onProgress
        )
    }

    // Quick bootstrap: runs a rebuild without clearing the existing catalog.
    // maxCategories and minItems are not used by this path.
    suspend fun bootstrapLocalMediaCatalogQuick(
        type: CatalogType,
        maxCategories: Int = Int.MAX_VALUE,
        minItems: Int = 0,
        onProgress: ((Int, Int, Int) -> Unit)? = null
    ): LocalCatalogBuildResult =
        rebuildLocalMediaCatalog(
            type = type,
            forceClear = false,
            onProgress = onProgress
        )

    private suspend fun importLocalMediaCategories(
        type: CatalogType,
        categories: List<CategoryEntity>,
        forceClear: Boolean = false,
        onProgress: ((done: Int, total: Int, items: Int) -> Unit)? = null
    ): LocalCatalogBuildResult {
        val now = System.currentTimeMillis()
        if (categories.isEmpty()) return LocalCatalogBuildResult(type, 0, 0, 0)

        var imported = 0
        var failed = 0
        var done = 0
        // Categories are imported one at a time. A failure in one category is counted and logged,
        // and the loop goes on with the next.
        categories.forEach { cat ->
            try {
                imported += when (type) {
                    CatalogType.MOVIE -> importMovieCategoryLocal(cat, now, forceClear)
                    CatalogType.SERIES -> importSeriesCategoryLocal(cat, now, forceClear)
                    CatalogType.LIVE -> 0
                }
            } catch (t: Throwable) {
                if (t is CancellationException) throw t
                failed++
                Log.w("CatalogRepository", "Local catalog import failed type=$type cat=${cat.categoryId}", t)
            } finally {
                // Progress is reported in finally, after failures too. For example, with three
                // categories where the second throws, the calls are (1,3,n1), (2,3,n1) and
                // (3,3,n1+n3), and failedCategories is 1.
                done++
                onProgress?.invoke(done, categories.size, imported)
            }
        }
        // Drop stored items whose categories are not in the imported set
        if (forceClear) {
            // Only positive ids count. If none are left, nothing is cleared, so an empty or
            // all-invalid list cannot wipe the table.
            val validIds = categories.filter { it.categoryId > 0L }.map { it.categoryId }
            if (validIds.isNotEmpty()) {
                when (type) {
                    CatalogType.MOVIE -> movies.clearExceptCategories(validIds)
                    CatalogType.SERIES -> series.clearExceptCategories(validIds)
                    CatalogType.LIVE -> Unit
                }
            }
        }
        return LocalCatalogBuildResult(type, categories.size, imported, failed)
    }

    private suspend fun tryImportProviderCatalogBulk(
        type: CatalogType,
        categories: List<CategoryEntity>,
        forceClear: Boolean,
        now: Long,
        onProgress: ((done: Int, total: Int, items: Int) -> Unit)?
    ): LocalCatalogBuildResult? {
        // Returns null for every type; for MOVIE and SERIES it builds the id sets and writes one
        // info log first.
        if (type != CatalogType.MOVIE && type != CatalogType.SERIES) return null

        val categoryIds = categories.mapNotNull { it.categoryId.takeIf { id -> id > 0L } }.toSet()
        val requestedNames = categories.associate { it.categoryId to it.name }

        Log.i(
            "CatalogRepository",
            "Bulk provider import disabled in Instant Provider Mode type=$type"
        )

        return null
    }

    /**
     * Imports the provider's full VOD stream list in one pass, writing categories,
     * movies and per-category sync timestamps. Returns null when nothing usable came back.
     */
    private suspend fun importAllMoviesFromProviderJson(
        categories: List<CategoryEntity>,
        allowedIds: Set<Long>,
        categoryNames: Map<Long, String>,
        forceClear: Boolean,
        now: Long,
        onProgress: ((Int, Int, Int) -> Unit)?
    ): LocalCatalogBuildResult? {
        val streams = provider.vodStreamsAll()
        // Returns null when the provider sends nothing or when no stream has a numeric category
        // id, leaving every stored row as it is.
        if (streams.isEmpty()) return null
        // Bail out unless at least one stream carries a numeric category id.
        if (streams.none { it.categoryId?.trim()?.toLongOrNull() != null }) return null

        // The allowed-id filter is currently disabled.
        val restrictToAllowed = false

        // Old rows are loaded for merging unless the table is being cleared and is already empty.
        val existing: Map<Long, MovieEntity> =
            if (forceClear && movies.countAll() <= 0) {
                emptyMap()
            } else {
                movies.listAllForSync().associateBy { it.streamId }
            }

        val categoriesById = LinkedHashMap<Long, CategoryEntity>()
        for (category in categories) {
            categoriesById[category.categoryId] = category
        }

        val entities = ArrayList<MovieEntity>(streams.size.coerceAtMost(20_000))
        for (item in streams) {
            // Streams with a missing, non-numeric or non-positive category id are dropped.
            val categoryId = item.categoryId?.trim()?.toLongOrNull()?.takeIf { it > 0L } ?: continue
            if (restrictToAllowed && categoryId !in allowedIds) continue
            // The name comes from the passed names, then from known categories, then from the
            // localized default text with the id.
            val categoryName = categoryNames[categoryId]
                ?: categoriesById[categoryId]?.name
                ?: context.uiText(R.string.runtime_movies_value, categoryId)
            if (!categoriesById.containsKey(categoryId)) {
                categoriesById[categoryId] = CategoryEntity(CatalogType.MOVIE, categoryId, categoryName, now)
            }
            val entity = item.toMovieEntity(categoryId, now, categoryName) ?: continue
            // Stored metadata on a row with the same streamId is merged into the fresh entity
            // before it is written.
            entities.add(entity.withPreservedMetadata(existing[entity.streamId]))
        }
        if (entities.isEmpty()) return null

        // Categories whose names the filter skips are not upserted, but movies in them are still
        // written.
        val keptCategories = categoriesById.values
            .filter { !MediaCatalogFilter.shouldSkipCategory(it.name) }
            .toList()
        if (keptCategories.isNotEmpty()) {
            cats.upsertAll(keptCategories)
        }
        if (forceClear) {
            movies.clearAll()
        }
        // Movies are written in chunks of 1200 rows.
        for (chunk in entities.chunked(1200)) {
            movies.upsertAll(chunk)
        }

        // Categories present in the written rows each get a catKey stamp, so ensureCategoryFresh
        // treats them as fresh for 48 hours.
        val categoryIds = entities.asSequence().map { it.categoryId }.distinct().toList()
        if (forceClear && categoryIds.isNotEmpty()) {
            movies.clearExceptCategories(categoryIds)
        }
        for (categoryId in categoryIds) {
            meta.put(CatalogMetaEntity(catKey(CatalogType.MOVIE, categoryId), now.toString()))
        }

        // Progress is reported once, after all writes, with done equal to total.
        onProgress?.invoke(categoryIds.size, categoryIds.size, entities.size)
        Log.i(TAG, "Imported full provider VOD JSON categories=${categoryIds.size} items=${entities.size}")
        return LocalCatalogBuildResult(CatalogType.MOVIE, categoryIds.size, entities.size, 0)
    }

    private suspend fun importAllSeriesFromProviderJson(
        categories: List<CategoryEntity>,
        allowedCategoryIds: Set<Long>,
        categoryNamesById: Map<Long, String>,
        forceClearExisting: Boolean,
        now: Long,
        onProgress: ((Int, Int, Int) -> Unit)?
    ): LocalCatalogBuildResult? {
        // Same import as importAllMoviesFromProviderJson, for the provider's full series list.
        val source = provider.seriesAll()
        if (source.isEmpty()) return null
        val sourceSupportsCategories = source.any { it.categoryId?.trim()?.toLongOrNull() != null }
        if (!sourceSupportsCategories) return null

        // The full series import does not restrict items to the allowed category ids.
        val restrictToAllowedIds = false
        val existingSeries = if (forceClearExisting && series.countAll() <= 0) {
            emptyMap()
        } else {
            series.listAllForSync().associateBy { it.seriesId }
        }
        val categoriesById = categories.associateBy { it.categoryId }.toMutableMap()
        val imported = ArrayList<SeriesEntity>(source.size.coerceAtMost(20_000))
        source.forEach { item ->
            val categoryId = item.categoryId?.trim()?.toLongOrNull()?.takeIf { it > 0L } ?: return@forEach
            if (restrictToAllowedIds && categoryId !in allowedCategoryIds) return@forEach
            val categoryName = categoryNamesById[categoryId] ?: categoriesById[categoryId]?.name
                ?: context.uiText(R.string.runtime_series_value, categoryId)
            if (categoryId !in categoriesById) {
                categoriesById[categoryId] = CategoryEntity(CatalogType.SERIES, categoryId, categoryName, now)
            }
            val entity = item.toSeriesEntity(categoryId, now, categoryName) ?: return@forEach
            imported += entity.withPreservedMetadata(existingSeries[entity.seriesId])
        }
        if (imported.isEmpty()) return null

        val visibleCategories = categoriesById.values.filterNot { MediaCatalogFilter.shouldSkipCategory(it.name) }.toList()
        if (visibleCategories.isNotEmpty()) cats.upsertAll(visibleCategories)
        if (forceClearExisting) series.clearAll()
        // Series are written in chunks of 1200 rows.
        imported.chunked(1_200).forEach { chunk -> series.upsertAll(chunk) }
        val discoveredCategoryIds = imported.asSequence().map { it.categoryId }.distinct().toList()
        if (forceClearExisting && discoveredCategoryIds.isNotEmpty()) {
            series.clearExceptCategories(discoveredCategoryIds)
        }
        discoveredCategoryIds.forEach { categoryId ->
            meta.put(CatalogMetaEntity(catKey(CatalogType.SERIES, categoryId), now.toString()))
        }
        onProgress?.invoke(discoveredCategoryIds.size, discoveredCategoryIds.size, imported.size)
        Log.i(
            "CatalogRepository",
            "Imported full provider Series JSON categories=${discoveredCategoryIds.size} items=${imported.size}"
        )
        return LocalCatalogBuildResult(CatalogType.SERIES, discoveredCategoryIds.size, imported.size, 0)
    }

    suspend fun importMovieCategoryLocal(
        cat: CategoryEntity,
        now: Long,
        clearBefore: Boolean
    ): Int {
        // Import of one movie category under its scope lock. Staged ids are cleared on success and
        // on failure, and the error, cancellation included, is rethrown.
        val scopeLock = importScopeLocks.getOrPut("movies:${cat.categoryId}") { Mutex() }
        return scopeLock.withLock {
            try {
                val importedCount = importMovieCategoryLocalLocked(cat, now, clearBefore)
                clearStaging("movies:${cat.categoryId}")
                importedCount
            } catch (error: Throwable) {
                clearStagingAfterFailure("movies:${cat.categoryId}", error)
                throw error
            }
        }
    }

    private suspend fun importMovieCategoryLocalLocked(cat: CategoryEntity, now: Long, clearBefore: Boolean): Int {
        val before = movies.countByCategory(cat.categoryId)
        // Totals summed across all batches: received holds rows accepted from batches, the others
        // the diff outcome.
        val receivedStats = object {
            var received = 0
            var inserted = 0
            var updated = 0
            var unchanged = 0
        }
        beginStaging("movies:${cat.categoryId}")
        // The provider is read in pages of 200, and each batch is diffed and staged right away.
        // The returned count is what the provider sent, which can be more than the rows accepted.
        val totalReceived = provider.forEachVodBatch(cat.categoryId.toString(), PAGE) { layouts ->
            // importMovieCategoryBatch diffs, writes and stages one batch under "movies:<categoryId>".
            val inserted = Ref.IntRef()
            val updated = Ref.IntRef()
            val unchanged = Ref.IntRef()
            val received = Ref.IntRef()
            importMovieCategoryBatch(layouts, inserted, updated, unchanged, received, cat, now)
            receivedStats.inserted += inserted.element
            receivedStats.updated += updated.element
            receivedStats.unchanged += unchanged.element
            receivedStats.received += received.element
        }
        // An empty response keeps the stored rows but still writes the stamp, so
        // ensureCategoryFresh waits 48 hours before asking again.
        if (totalReceived <= 0) {
            Log.w(TAG, "Movie category refresh returned empty cat=${cat.categoryId}; keeping $before cached rows")
            meta.put(CatalogMetaEntity(catKey(CatalogType.MOVIE, cat.categoryId), "$now"))
            return 0
        }
        if (receivedStats.received <= 0) {
            Log.w(TAG, "Movie category refresh had no valid rows cat=${cat.categoryId}; keeping $before cached rows")
            meta.put(CatalogMetaEntity(catKey(CatalogType.MOVIE, cat.categoryId), "$now"))
            return 0
        }
        var removed = 0
        // Pruning needs three things: a replace request, enough rows under canReplaceCachedRows,
        // and a guard decision of AllowPrune. For example, 1000 cached rows and 400 received fail
        // the size rule, so the rows are merged and a partial refresh is logged.
        val replaceAskedForPrune = clearBefore && canReplaceCachedRows(before, receivedStats.received)
        val decision = snapshotDecision("movies", cat.categoryId, receivedStats.received)
        if (replaceAskedForPrune && decision is SnapshotIntegrityGuard.Decision.AllowPrune) {
            // Unchanged rows keep their old timestamp, so only staged-id pruning is safe when any exist.
            removed = if (receivedStats.unchanged != 0) pruneNotStaged("movies", "streamId", cat.categoryId, "movies:${cat.categoryId}") else movies.deleteStaleCategoryRows(cat.categoryId, now)
        } else if (clearBefore) {
            Log.w(TAG, "Movie category refresh looks partial cat=${cat.categoryId} cached=$before received=${receivedStats.received}; merging safely")
        }
        meta.put(CatalogMetaEntity(catKey(CatalogType.MOVIE, cat.categoryId), "$now"))
        Log.i(TAG, "MOVIE category ${cat.categoryId} diff: insert=${receivedStats.inserted} update=${receivedStats.updated} unchanged=${receivedStats.unchanged} removed=$removed received=$totalReceived")
        // Returns the rows accepted, not the raw provider count.
        return receivedStats.received
    }

    suspend fun importSeriesCategoryLocal(cat: CategoryEntity, now: Long, clearBefore: Boolean): Int {
        // Import of one series category under its scope lock, with the same staging cleanup and
        // rethrow as importMovieCategoryLocal.
        val lock = importScopeLocks.getOrPut("series:${cat.categoryId}") { Mutex() }
        return lock.withLock {
            try {
                val imported = importSeriesCategoryLocalLocked(cat, now, clearBefore)
                clearStaging("series:${cat.categoryId}")
                imported
            } catch (e: Throwable) {
                clearStagingAfterFailure("series:${cat.categoryId}", e)
                throw e
            }
        }
    }

    private suspend fun importSeriesCategoryLocalLocked(
        cat: CategoryEntity,
        now: Long,
        clearBefore: Boolean
    ): Int {
        val beforeCount = series.countByCategory(cat.categoryId)
        var ins = 0
        var upd = 0
        var unchanged = 0
        var received = 0
        val scope = "series:${cat.categoryId}"
        beginStaging(scope)
        // The provider is read in pages of 200, and each batch goes through stageSeriesBatch.
        val count = provider.forEachSeriesBatch(cat.categoryId.toString(), 200) { batch ->
            val diff = stageSeriesBatch(batch, cat, now)
            ins += diff.inserted
            upd += diff.updated
            unchanged += diff.unchanged
            received += diff.accepted
        }
        // An empty response keeps the stored rows and writes the stamp, as in the movie import.
        if (count <= 0) {
            Log.w("CatalogRepository", "Series category refresh returned empty cat=${cat.categoryId}; keeping $beforeCount cached rows")
            meta.put(CatalogMetaEntity(catKey(CatalogType.SERIES, cat.categoryId), now.toString()))
            return 0
        }
        if (received <= 0) {
            Log.w("CatalogRepository", "Series category refresh had no valid rows cat=${cat.categoryId}; keeping $beforeCount cached rows")
            meta.put(CatalogMetaEntity(catKey(CatalogType.SERIES, cat.categoryId), now.toString()))
            return 0
        }
        // Same prune rule as movies: a replace request, enough rows and an AllowPrune decision.
        val canReplace = clearBefore && canReplaceCachedRows(beforeCount, received)
        val decision = snapshotDecision("series", cat.categoryId, received)
        val removed = if (canReplace && decision is SnapshotIntegrityGuard.Decision.AllowPrune) {
            // Unchanged rows keep their old timestamp, so a time-based delete would drop them
            if (unchanged != 0) {
                pruneNotStaged("series", "seriesId", cat.categoryId, scope)
            }
            else {
                series.deleteStaleCategoryRows(cat.categoryId, now)
            }
        } else {
            if (clearBefore) {
                Log.w("CatalogRepository", "Series category refresh looks partial cat=${cat.categoryId} cached=$beforeCount received=$received; merging safely")
            }
            0
        }
        meta.put(CatalogMetaEntity(catKey(CatalogType.SERIES, cat.categoryId), now.toString()))
        Log.i("CatalogRepository", "SERIES category ${cat.categoryId} diff: insert=$ins update=$upd unchanged=$unchanged removed=$removed received=$count")
        // Returns the accepted rows; the log line shows the raw provider count instead.
        return received
    }

    suspend fun seriesInfoCached(seriesId: Long): SeriesInfoResponse = withContext(Dispatchers.IO) {
        seriesInfoCachedBody(seriesId)
    }

    suspend fun persistEpisodes(seriesId: Long, info: SeriesInfoResponse, now: Long) {
        // Missing season or episode numbers become 0, and each row gets a content hash over title,
        // season, episode and extension.
        val incoming = buildList {
            info.episodes?.values.orEmpty().forEach { eps ->
                eps.forEach {
                    add(
                        EpisodeEntity(
                            seriesId = seriesId,
                            season = it.season ?: 0,
                            episodeNum = it.episodeNum ?: 0,
                            streamId = it.streamId,
                            title = it.title,
                            containerExt = it.containerExtension,
                            contentHash = CatalogDiffEngine.episodeHash(it.title, it.season ?: 0, it.episodeNum ?: 0, it.containerExtension),
                            updatedAt = now

                        )
                    )
                }
            }
        }
        // An empty episode list returns before any read, so stored episodes are never removed by
        // an empty response.
        if (incoming.isEmpty()) return
        val previous = episodes.bySeries(seriesId).associateBy { it.season to it.episodeNum }
        // For example, stored S1E1..E3 with incoming E1 unchanged, E2 retitled and a new E4 gives
        // writes [E2, E4] and stale [E3].
        val writes = incoming.filter { row ->
            previous[row.season to row.episodeNum]?.contentHash != row.contentHash
        }
        // Episodes are keyed by (season, episode), so two incoming episodes with missing numbers
        // both land on (0, 0).
        val incomingKeys = incoming.map { it.season to it.episodeNum }.toHashSet()
        val staleKeys = previous.keys.filter { it !in incomingKeys }
        // The PersistEpisodesBlock helper writes the changes and removes stale keys in one
        // transaction.
        db.withTransaction { PersistEpisodesBlock(writes, this@CatalogRepository, staleKeys, seriesId)() }
        Log.i("CatalogRepository", "SERIES $seriesId episodes: write=${writes.size} unchanged=${incoming.size - writes.size} removed=${staleKeys.size}")
    }

    /**
     * Counts from one provider batch; accepted is the rows that became entities.
     */
    private data class SeriesBatchDiff(val inserted: Int, val updated: Int, val unchanged: Int, val accepted: Int)

    /** Runs one provider batch through [SeriesCategoryImport] and returns its counts. */
    private suspend fun stageSeriesBatch(batch: List<SeriesItem>, cat: CategoryEntity, now: Long): SeriesBatchDiff {
        val inserted = Ref.IntRef()
        val updated = Ref.IntRef()
        val unchanged = Ref.IntRef()
        val accepted = Ref.IntRef()
        /**
         * SeriesCategoryImport fills the four counters while it diffs, writes and stages the
         * batch.
         */
        SeriesCategoryImport(this, inserted, updated, unchanged, accepted, cat, now)(batch)
        return SeriesBatchDiff(inserted.element, updated.element, unchanged.element, accepted.element)
    }

    internal fun List<EpisodeEntity>.toSeriesInfo(): SeriesInfoResponse {
        // Seasons become string keys such as "1", with episodes sorted by number, the shape
        // SeriesInfoResponse carries.
        val bySeason = groupBy { it.season.toString() }.mapValues { (_, eps) ->
            eps.sortedBy { it.episodeNum }.map {
                EpisodeItem(
                    title = it.title,
                    season = it.season,
                    episodeNum = it.episodeNum,
                    streamId = it.streamId,
                    containerExtension = it.containerExt
                )
            }
        }
        return SeriesInfoResponse(episodes = bySeason)
    }

    /**
     * Asks [SnapshotIntegrityGuard] whether a snapshot of [type]/[categoryId] with [accepted]
     * entries may prune cached rows, stores the guard's next state in the catalog meta and
     * logs the decision.
     */
    private suspend fun snapshotDecision(
        type: String,
        categoryId: Long,
        accepted: Int
    ): SnapshotIntegrityGuard.Decision {
        val key = "snapshot:$type:$categoryId"
        val state = SnapshotIntegrityGuard.State.decode(meta.get(key))
        // The guard gets only the accepted count; its next state is written on every call, whether
        // or not the caller prunes.
        val decision = SnapshotIntegrityGuard.decide(accepted, 0, 0, accepted > 0)
        meta.put(CatalogMetaEntity(key, SnapshotIntegrityGuard.nextState(accepted, 0, "", state).encode()))
        when (decision) {
            is SnapshotIntegrityGuard.Decision.AllowPrune ->
                Log.i("CatalogRepository", "snapshot $type/$categoryId prune allowed: ${decision.reason}")
            is SnapshotIntegrityGuard.Decision.KeepRows ->
                Log.w("CatalogRepository", "snapshot $type/$categoryId prune BLOCKED: ${decision.reason}")
        }
        return decision
    }

    // ---- working-set staging ----
    // Snapshot ids are staged per scope in import_staging and compared with a subquery
    // instead of being bound into a `NOT IN (...)` list.

    private fun ensureStagingTable() {
        // Runs before every staging operation, so the table exists even on databases created
        // without it. The composite primary key lets INSERT OR IGNORE drop duplicate ids.
        db.openHelper.writableDatabase.execSQL(
            "CREATE TABLE IF NOT EXISTS `import_staging` (`scope` TEXT NOT NULL, `id` INTEGER NOT NULL, PRIMARY KEY(`scope`, `id`))"
        )
    }

    /** Start a fresh staging scope, dropping any ids left under it. */
    internal fun beginStaging(scope: String) {
        ensureStagingTable()
        // Clearing first drops ids left by an earlier import of this scope that never finished.
        clearStaging(scope)
    }

    /** Remove a scope's staged ids. */
    internal fun clearStaging(scope: String) {
        ensureStagingTable()
        db.openHelper.writableDatabase.execSQL(
            "DELETE FROM `import_staging` WHERE `scope` = ?",
            arrayOf(scope)
        )
    }

    /**
     * Clears the staged ids of a failed import and logs the failure. No prune runs here,
     * so no cached row is deleted.
     */
    private fun clearStagingAfterFailure(scope: String, cause: Throwable) {
        // A failure while clearing is logged and swallowed, so the caller still rethrows the
        // original import error.
        val cleanFailure = runCatching { clearStaging(scope) }
        cleanFailure.exceptionOrNull()?.let { Log.w("CatalogRepository", "Could not clear staging for $scope after a failed import", it) }
        Log.w("CatalogRepository", "import aborted for $scope; staging cleared, no row deleted", cause)
    }

    /** Stage snapshot ids one insert per id, all in a single transaction. */
    internal fun stageIds(scope: String, ids: List<Long>) {
        // An empty list writes nothing, which is why a prune needs rows to have arrived first.
        if (ids.isEmpty()) return
        val sdb = db.openHelper.writableDatabase
        // One transaction around all the inserts, so staging thousands of ids costs one commit.
        sdb.beginTransaction()
        try {
            for (id in ids) {
                sdb.execSQL(
                    "INSERT OR IGNORE INTO `import_staging`(`scope`, `id`) VALUES(?, ?)",
                    arrayOf<Any>(scope, id)
                )
            }
            sdb.setTransactionSuccessful()
        } finally {
            sdb.endTransaction()
        }
    }

    /**
     * Deletes rows of [table] in [categoryId] whose [idColumn] is not in the snapshot staged
     * under [scope] (see [stageIds]). The scope's staged ids are cleared in every case.
     * Returns the number of rows deleted.
     */
    internal fun pruneNotStaged(table: String, idColumn: String, categoryId: Long, scope: String): Int {
        // Callers pass literal table and column names, "movies"/"streamId" and
        // "series"/"seriesId", which are placed into the SQL text.
        ensureStagingTable()
        val sdb = db.openHelper.writableDatabase
        // An empty snapshot stages nothing, because stageIds returns early, so every cached row in
        // the category would count; callers prune only after rows arrived. Rows whose id column is
        // NULL are never counted, since NOT IN yields NULL for them.
        val stale = db.query(
            "SELECT COUNT(*) FROM $table WHERE categoryId = ? AND $idColumn NOT IN (SELECT id FROM `import_staging` WHERE `scope` = ?)",
            arrayOf<Any>(categoryId, scope)
        ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
        // For example, a category holding ids 1, 2 and 3 with 1 and 3 staged counts one stale row
        // and deletes id 2.
        if (stale > 0) {
            sdb.execSQL(
                "DELETE FROM $table WHERE categoryId = ? AND $idColumn NOT IN (SELECT id FROM `import_staging` WHERE `scope` = ?)",
                arrayOf<Any>(categoryId, scope)
            )
        }
        // The scope's staged ids are removed even when no row was stale.
        sdb.execSQL("DELETE FROM `import_staging` WHERE `scope` = ?", arrayOf(scope))
        return stale
    }

    /** Build the existing-content fingerprints for the given movie ids (for diffing). */
    internal suspend fun existingMovieHashes(ids: List<Long>): Map<Long, String> {
        // Looked up in chunks of 400 ids.
        val rows = ArrayList<MovieDiffRow>()
        // For example, 900 ids take three queries of 400, 400 and 100. Ids with no stored row get
        // no entry, so the caller sees null for new rows.
        ids.chunked(400).forEach { rows.addAll(movies.diffRowsByIds(it)) }
        return buildMap(rows.size) {
            rows.forEach { row ->
                put(row.streamId, CatalogDiffEngine.movieHash(row.name, row.providerTitle, row.posterUrl, row.tmdbId, row.addedAt, row.containerExt, row.year, row.categoryId))
            }
        }
    }

    /** Build the existing-content fingerprints for the given series ids (for diffing). */
    internal suspend fun existingSeriesHashes(ids: List<Long>): Map<Long, String> {
        // Looked up in chunks of 400 ids.
        val rows = ArrayList<SeriesDiffRow>()
        ids.chunked(400).forEach { rows.addAll(series.diffRowsByIds(it)) }
        return buildMap(rows.size) {
            rows.forEach { row ->
                put(row.seriesId, CatalogDiffEngine.seriesHash(row.name, row.providerTitle, row.posterUrl, row.tmdbId, row.addedAt, row.year, row.categoryId))
            }
        }
    }

    /**
     * Hashes the same eight fields as existingMovieHashes, so an incoming row and its stored row
     * compare equal when none of them changed.
     */
    internal fun movieRowHash(row: MovieEntity): String =
        CatalogDiffEngine.movieHash(row.name, row.providerTitle, row.posterUrl, row.tmdbId, row.addedAt, row.containerExt, row.year, row.categoryId)

    /**
     * Hashes the same seven fields as existingSeriesHashes.
     */
    internal fun seriesRowHash(row: SeriesEntity): String =
        CatalogDiffEngine.seriesHash(row.name, row.providerTitle, row.posterUrl, row.tmdbId, row.addedAt, row.year, row.categoryId)

    /**
     * Prefers the stored metadata (tmdb id, year, overview, rating, backdrop, update time) over
     * the fresh row, keeps the stored name once metadata exists and the name is displayable,
     * and uses the trimmed fresh poster, falling back to the trimmed stored one.
     */
    internal fun withPreservedProviderState(entity: MovieEntity, old: MovieProviderState?): MovieEntity {
        old ?: return entity
        // Stored metadata counts as present when there is a metadata stamp, a TMDB id or a
        // non-blank overview.
        val canPreserve = old.metadataUpdatedAt != null || old.tmdbId != null || !old.overview.isNullOrBlank()
        val poster = entity.posterUrl?.trim()?.takeIf { it.isNotBlank() }
        val oldPoster = old.posterUrl?.trim()?.takeIf { it.isNotBlank() }
        val preservedName = if (canPreserve && !MediaTitleNormalizer.isBadDisplayTitle(old.name)) old.name else entity.name
        return entity.copy(
            name = preservedName,
            posterUrl = poster ?: oldPoster,
            tmdbId = old.tmdbId ?: entity.tmdbId,
            year = old.year ?: entity.year,
            overview = old.overview ?: entity.overview,
            rating = old.rating ?: entity.rating,
            backdropUrl = old.backdropUrl ?: entity.backdropUrl,
            metadataUpdatedAt = old.metadataUpdatedAt ?: entity.metadataUpdatedAt
        )
    }

    internal fun withPreservedProviderState(entity: SeriesEntity, old: SeriesProviderState?): SeriesEntity {
        old ?: return entity
        // Same merge as the movie overload, for series provider state.
        val canPreserve = old.metadataUpdatedAt != null || old.tmdbId != null || !old.overview.isNullOrBlank()
        val poster = entity.posterUrl?.trim()?.takeIf { it.isNotBlank() }
        val oldPoster = old.posterUrl?.trim()?.takeIf { it.isNotBlank() }
        val preservedName = if (canPreserve && !MediaTitleNormalizer.isBadDisplayTitle(old.name)) old.name else entity.name
        return entity.copy(
            name = preservedName,
            posterUrl = poster ?: oldPoster,
            tmdbId = old.tmdbId ?: entity.tmdbId,
            year = old.year ?: entity.year,
            overview = old.overview ?: entity.overview,
            rating = old.rating ?: entity.rating,
            backdropUrl = old.backdropUrl ?: entity.backdropUrl,
            metadataUpdatedAt = old.metadataUpdatedAt ?: entity.metadataUpdatedAt
        )
    }

    /**
     * Same merge as withPreservedProviderState, against a full stored MovieEntity, for the full
     * JSON import. Stored values win field by field; for example, a stored year of 1999 beats a
     * parsed 2000.
     */
    private fun MovieEntity.withPreservedMetadata(
        existing: MovieEntity?,
    ): MovieEntity {
        if (existing == null) return this
        val existingHasTmdb = existing.tmdbId != null || existing.metadataUpdatedAt != null || !existing.overview.isNullOrBlank()
        val incomingPoster = posterUrl?.trim()?.takeIf { it.isNotBlank() }
        val existingPoster = existing.posterUrl?.trim()?.takeIf { it.isNotBlank() }
        
        // Only preserve existing title if it has TMDB metadata AND doesn't look like a bad cleaned title
        val shouldPreserveTitle = existingHasTmdb && !MediaTitleNormalizer.isBadDisplayTitle(existing.name)
        val titleToUse = if (shouldPreserveTitle) existing.name else name
        
        return copy(
            name = titleToUse,
            posterUrl = incomingPoster ?: existingPoster,
            tmdbId = existing.tmdbId ?: tmdbId,
            year = existing.year ?: year,
            overview = existing.overview ?: overview,
            rating = existing.rating ?: rating,
            backdropUrl = existing.backdropUrl ?: backdropUrl,
            metadataUpdatedAt = existing.metadataUpdatedAt ?: metadataUpdatedAt,
        )
    }

    /**
     * Series form of the same merge.
     */
    private fun SeriesEntity.withPreservedMetadata(
        existing: SeriesEntity?,
    ): SeriesEntity {
        if (existing == null) return this
        val existingHasTmdb = existing.tmdbId != null || existing.metadataUpdatedAt != null || !existing.overview.isNullOrBlank()
        val incomingPoster = posterUrl?.trim()?.takeIf { it.isNotBlank() }
        val existingPoster = existing.posterUrl?.trim()?.takeIf { it.isNotBlank() }
        
        // Only preserve existing title if it has TMDB metadata AND doesn't look like a bad cleaned title
        val shouldPreserveTitle = existingHasTmdb && !MediaTitleNormalizer.isBadDisplayTitle(existing.name)
        val titleToUse = if (shouldPreserveTitle) existing.name else name
        
        return copy(
            name = titleToUse,
            posterUrl = incomingPoster ?: existingPoster,
            tmdbId = existing.tmdbId ?: tmdbId,
            year = existing.year ?: year,
            overview = existing.overview ?: overview,
            rating = existing.rating ?: rating,
            backdropUrl = existing.backdropUrl ?: backdropUrl,
            metadataUpdatedAt = existing.metadataUpdatedAt ?: metadataUpdatedAt,
        )
    }

    /**
     * Refreshes only LIVE categories.
     * Does NOT affect movie/series categories.
     */
    private suspend fun refreshLiveCategoriesOnly(): Result<Unit> = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        // An empty provider list writes nothing and no stamp, yet still returns success.
        val result = try {
            val liveCats = provider.liveCategories()
                .mapNotNull { it.toEntity(CatalogType.LIVE) }
                .filter { !MediaCatalogFilter.shouldSkipCategory(it.name) }
            
            if (liveCats.isEmpty()) {
                Log.w(LOG_TAG, "refreshLiveCategoriesOnly returned empty; keeping existing cache")
            } else {
                cats.upsertAll(liveCats)
                meta.put(CatalogMetaEntity(META_LAST_LIVE_CATS_REFRESH, now.toString()))
            }
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            Result.failure(t)
        }
        result.onFailure { t ->
            Log.w(LOG_TAG, "refreshLiveCategoriesOnly failed", t)
        }
    }

    suspend fun refreshCategories(): Boolean = withContext(Dispatchers.IO) {
        // The three types refresh in parallel in one coroutineScope. If one throws, the others are
        // cancelled and the error reaches the caller.
        val refreshed = coroutineScope {
            listOf(
                async { refreshCategories(CatalogType.LIVE) },
                async { refreshCategories(CatalogType.MOVIE) },
                async { refreshCategories(CatalogType.SERIES) },
            ).awaitAll()
        }
        val changed = refreshed.any { it }

        // The shared stamp moves only when at least one type reports a change.
        if (changed) meta.put(CatalogMetaEntity(META_LAST_CATS_REFRESH, System.currentTimeMillis().toString()))
        changed
    }

    suspend fun refreshCategories(type: CatalogType): Boolean {
        val lock = categoryListRefreshLocks.getOrPut(type) { Mutex() }
        // refreshCategoriesLocked runs under the type's Mutex.
        return lock.withLock {
            refreshCategoriesLocked(type)
        }
    }

    /**
     * Refreshes the categories, then up to four recent live, movie and series categories each.
     * A failing category refresh is logged and skipped; cancellation is rethrown.
     */
    suspend fun dailyWarmRefresh() = withContext(Dispatchers.IO) {
        // A failure of the category refresh itself propagates, and the per-category warm-ups do
        // not run.
        refreshCategories()
        recentCategoryIds("recent_live_cats").take(4).forEach { categoryId ->
            runCatching { refreshLiveCategory(categoryId) }
                .onFailure { if (it is CancellationException) throw it else Log.w(TAG, "Periodic live category refresh failed cat=$categoryId", it) }
        }
        recentCategoryIds("recent_movie_cats").take(4).forEach { categoryId ->
            runCatching { refreshMovieCategory(categoryId) }
                .onFailure { if (it is CancellationException) throw it else Log.w(TAG, "Periodic movie category refresh failed cat=$categoryId", it) }
        }
        recentCategoryIds("recent_series_cats").take(4).forEach { categoryId ->
            runCatching { refreshSeriesCategory(categoryId) }
                .onFailure { if (it is CancellationException) throw it else Log.w(TAG, "Periodic series category refresh failed cat=$categoryId", it) }
        }
    }

    // Holds the manual refresh path for live channels, which reloads categories and provider
    // streams, then stores the result and its timestamps.
    suspend fun manualProviderRefresh(): Int = withContext(Dispatchers.IO) {
        refreshCategories()
        // The count taken before the refresh decides below whether a partial or empty response may
        // replace the table.
        val oldLiveCount = live.countAll().toInt()
        var liveCatMap = allVisibleCategoryEntities(CatalogType.LIVE).associateBy({ it.categoryId }, { it.name })
        val liveRows = mutableListOf<LiveChannelEntity>()

        provider.liveStreamsAll().forEach { streamItem ->
            val categoryId = streamItem.categoryId?.toLongOrNull() ?: 0L
            val categoryName = liveCatMap[categoryId]
            streamItem.toLiveEntity(categoryId, categoryName)?.let { liveRows += it }
        }

        // Duplicate stream ids keep their first row.
        val normalizedRows = liveRows.distinctBy { it.streamId }
        if (normalizedRows.isEmpty()) {
            // Throws only when nothing is cached; otherwise the old channels stay and their count
            // is returned.
            if (oldLiveCount <= 0) throw IOException(context.uiText(R.string.runtime_provider_categories_could_not_be_loaded))
            Log.w("CatalogRepository", "Manual provider refresh returned no Live rows; preserving $oldLiveCount cached channels")
            return@withContext oldLiveCount
        }

        // Merge into the existing table instead of replacing it when the incoming catalog looks partial.
        val shouldReplaceLiveTable = canReplaceCachedRows(oldLiveCount, normalizedRows.size)
        if (!shouldReplaceLiveTable) {
            Log.w("CatalogRepository", "Manual provider refresh looks partial cached=$oldLiveCount received=${normalizedRows.size}; merging safely")
        }
        val now = System.currentTimeMillis()
        // Clearing and inserting in one transaction means readers never see an empty live table.
        db.withTransaction {
            if (shouldReplaceLiveTable) {
                live.clearAll()
            }
            live.upsertAll(normalizedRows)
        }
        (liveCatMap.keys).forEach {
            meta.put(CatalogMetaEntity(catKey(CatalogType.LIVE, it), now.toString()))
        }
        // Record when the live search index was last refreshed.
        meta.put(CatalogMetaEntity("live_search_index:last", now.toString()))
        // Returns the channel count after the write, which can be higher than what was received
        // when rows were merged.
        live.countAll().toInt()
    }

    // Refreshes the movie and series categories, then the cloud catalog, then rebuilds the
    // matched discovery rails. Returns the refreshed category item count plus the cloud count.
    suspend fun manualCatalogRefresh(): Int = withContext(Dispatchers.IO) {
        var total = 0
        refreshCategories(CatalogType.MOVIE)
        refreshCategories(CatalogType.SERIES)
        // The backfill flag is reset before any import, so isProviderBackfillComplete reads false
        // until some other code sets it again.
        setProviderBackfillComplete(false)

        manualRefreshCategoryIds(CatalogType.MOVIE).forEach { categoryId ->
            runCatching { refreshMovieCategory(categoryId) }
                .onFailure {
                    if (it is CancellationException) throw it
                    Log.w(TAG, "Manual movie refresh failed cat=$categoryId", it)
                }
            // Sums the stored count after each attempt, so a failed category still adds its cached
            // rows.
            total += movies.countByCategory(categoryId)
        }

        manualRefreshCategoryIds(CatalogType.SERIES).forEach { categoryId ->
            runCatching { refreshSeriesCategory(categoryId) }
                .onFailure {
                    if (it is CancellationException) throw it
                    Log.w(TAG, "Manual series refresh failed cat=$categoryId", it)
                }
            total += series.countByCategory(categoryId)
        }

        // A forced cloud sync; a failure logs and counts as 0, so the provider totals are still
        // returned.
        val cloudCount = runCatching { preloadFullCloudCatalog(forceRefresh = true) }
            .onFailure {
                if (it is CancellationException) throw it
                Log.w(TAG, "Manual cloud catalog refresh failed", it)
            }
            .getOrDefault(0)
        // A failed rail rebuild is logged only and does not change the returned total.
        runCatching { rebuildMatchedDiscoveryRailsFromCloudCatalog() }
            .onFailure {
                if (it is CancellationException) throw it
                Log.w(TAG, "Initial provider/cloud matching after manual catalog refresh failed", it)
            }

        total + cloudCount
    }

    // Startup, recent, whitelisted and prioritized category ids, positive and unique, at most 15.
    private suspend fun manualRefreshCategoryIds(type: CatalogType): List<Long> {
        val startup = when (type) {
            CatalogType.LIVE -> emptyList()
            CatalogType.MOVIE -> AppPrefs.csvToCategoryIds(AppPrefs.startupMovieCategoriesFlow(context).first())
            CatalogType.SERIES -> AppPrefs.csvToCategoryIds(AppPrefs.startupSeriesCategoriesFlow(context).first())
        }
        val recentKey = when (type) {
            CatalogType.LIVE -> "recent_live_cats"
            CatalogType.MOVIE -> "recent_movie_cats"
            CatalogType.SERIES -> "recent_series_cats"
        }
        val whitelist = categoryWhitelist(type)
        val prioritized = prioritizedSearchCategories(type).map { it.categoryId }
        val recent = recentCategoryIds(recentKey)
        // Concatenation order gives priority before the cap. For example, 10 startup ids plus 8
        // recent ones keep all 10 startup ids and the first 5 recent ones that are not already
        // listed.
        return (startup + recent + whitelist + prioritized)
            .filter { it > 0L }
            .distinct()
            .take(15)
    }

    suspend fun refreshLiveCategory(categoryId: Long) = withContext(Dispatchers.IO) {
        // A null name is passed straight to the skip check and to the entities.
        val catName = categoryName(CatalogType.LIVE, categoryId)
        if (MediaCatalogFilter.shouldSkipCategory(catName)) return@withContext
        val oldCount = live.listByCategory(categoryId).size
        val rows = provider.liveStreams(categoryId.toString())
            .mapNotNull { it.toLiveEntity(categoryId, catName) }
        // An empty response keeps the cached channels and writes no stamp, so the category is
        // asked for again on next open.
        if (rows.isEmpty()) {
            Log.w(TAG, "refreshLiveCategory returned empty cat=$categoryId; keeping existing cache")
            return@withContext
        }
        // A partial response merges into the category instead of replacing it; the
        // replaceLiveCategory call inside the transaction gets this choice.
        val allowDelete = canReplaceCachedRows(oldCount, rows.size)
        if (!allowDelete) {
            Log.w(TAG, "Live category refresh looks partial cat=$categoryId cached=$oldCount received=${rows.size}; merging safely")
        }
        db.withTransaction {
            replaceLiveCategory(allowDelete, categoryId, rows)
        }
        meta.put(CatalogMetaEntity(catKey(CatalogType.LIVE, categoryId), System.currentTimeMillis().toString()))
    }

    suspend fun refreshMovieCategory(categoryId: Long): Unit = withContext(Dispatchers.IO) {
        // Ids outside the whitelist and known categories return without a network call, as checked
        // by ProviderLoadPolicy.isCategoryAllowed.
        if (!isCategoryAllowed(CatalogType.MOVIE, categoryId)) return@withContext
        val catName = categoryName(CatalogType.MOVIE, categoryId)
        if (MediaCatalogFilter.shouldSkipCategory(catName)) return@withContext
        val now = System.currentTimeMillis()
        // A missing name becomes "" in the entity, and clearBefore allows a prune when the
        // snapshot rules pass.
        importMovieCategoryLocal(CategoryEntity(CatalogType.MOVIE, categoryId, catName ?: ""), now, clearBefore = true)
    }

    suspend fun refreshCatalogCategoryForSync(type: CatalogType, categoryId: Long): Int = withContext(Dispatchers.IO) {
        // Runs the CategoryRefreshForSync helper with the id, type and this repository, on the IO
        // dispatcher.
        CategoryRefreshForSync(categoryId, type, this@CatalogRepository)()
    }

    suspend fun ensureCatalogCategoryFreshForSync(type: CatalogType, categoryId: Long): Int = withContext(Dispatchers.IO) {
        ensureCatalogCategoryFreshInner(categoryId, type)
    }

    suspend fun ensureGlobalSearchReady(
        type: CatalogType,
        onProgress: ((loaded: Int, total: Int) -> Unit)? = null,
    ) = withContext(Dispatchers.IO) {
        ensureGlobalSearchReadyInner(type, onProgress)
    }

    // Forced rows re-import the category; otherwise a fresh checkpoint is kept. Errors propagate.
    suspend fun preloadProviderCategory(type: CatalogType, categoryId: Long, puroMode: Boolean): Boolean {
        // Always returns true; errors from either path reach the caller.
        if (puroMode) refreshCatalogCategoryForSync(type, categoryId)
        else ensureCatalogCategoryFreshForSync(type, categoryId)
        return true
    }

    suspend fun syncProviderCategory(key: ProviderCategoryKey, forceProviderRows: Boolean): Boolean =
        preloadProviderCategory(key.type, key.categoryId, forceProviderRows)

    // True when the refresh changed the category's local row count; a failed refresh gives false.
    suspend fun refreshMoviesCategory(categoryId: Long): Boolean = runCatchingCancellable {
        // For example, 40 rows before and 40 after gives false even when titles changed, since
        // only the count is compared.
        val before = categoryLocalCount(CatalogType.MOVIE, categoryId)
        refreshMovieCategory(categoryId)
        categoryLocalCount(CatalogType.MOVIE, categoryId) != before
    }.getOrDefault(false)

    suspend fun refreshCategory(type: CatalogType, categoryId: Long) = ensureCategoryFresh(type, categoryId)

    fun searchMoviesPaged(query: String): Flow<PagingData<LibraryItem>> = moviesAllPager(query, SortMode.RECENT)

    fun remoteSearchSeriesPaged(query: String): Flow<PagingData<LibraryItem>> = seriesAllPager(query, SortMode.RECENT)

    // Best effort: the search pager works on whatever is stored, so a failed load is dropped.
    suspend fun ensureSearchIndex(type: CatalogType) {
        // Any error other than cancellation is dropped, and the Result is not read.
        runCatchingCancellable { ensureGlobalSearchReady(type) }
    }

    suspend fun warmSearchIndex(type: CatalogType) = ensureSearchIndex(type)

    suspend fun seriesProviderMatches(item: LibraryItem): List<LibraryItem> = providerSeriesVariantsForCloudTitle(item)

  suspend fun refreshSeriesCategory(categoryId: Long): Unit =
    withContext(Dispatchers.IO) {
      // Ids outside the whitelist and known categories return without a network call.
      if (!isCategoryAllowed(CatalogType.SERIES, categoryId)) return@withContext
      val name = categoryName(CatalogType.SERIES, categoryId)
      if (MediaCatalogFilter.shouldSkipCategory(name)) return@withContext
      val now = System.currentTimeMillis()
      // A missing name becomes "", and clearBefore allows a prune when the snapshot rules pass.
      importSeriesCategoryLocal(
        CategoryEntity(type = CatalogType.SERIES, categoryId = categoryId, name = name ?: ""),
        now,
        clearBefore = true,
      )
    }

  internal fun Category.toEntity(type: CatalogType): CategoryEntity? {
    // A non-numeric provider category id gives null, so that category is left out.
    val id = categoryId.toLongOrNull() ?: return null
    return CategoryEntity(type = type, categoryId = id, name = categoryName)
  }

  internal fun StreamItem.toMovieEntity(categoryId: Long, now: Long, nestedSkipKey: String?): MovieEntity? {
    // Returns null for a missing id, a blank title, or a title that the filter skips either raw or
    // after cleaning.
    val id = streamId ?: return null
    val rawTitle = this.name?.trim().orEmpty()
    if (rawTitle.isBlank()) return null
    if (MediaCatalogFilter.shouldSkipTitle(rawTitle, nestedSkipKey)) return null
    val parsed = MediaTitleNormalizer.parse(rawTitle)
    val title = parsed.cleanTitle.ifBlank { rawTitle }
    if (MediaCatalogFilter.shouldSkipTitle(title, nestedSkipKey)) return null
    return MovieEntity(
      streamId = id,
      categoryId = categoryId,
      name = title,
      providerTitle = rawTitle,
      normalizedTitle = MediaTitleNormalizer.normalizedSearchKeyFromCleanTitle(title),
      posterUrl = streamIcon?.trim()?.ifBlank { null },
      tmdbId = tmdb?.trim()?.toLongOrNull()?.takeIf { it > 0L },
      addedAt = added?.trim()?.toLongOrNull()?.times(1000L),
      containerExt = containerExtension?.trim()?.lowercase(),
      year = parsed.year ?: guessYear(rawTitle),
      rating = rating5based ?: rating?.trim()?.toDoubleOrNull(),
      updatedAt = now,
    )
  }

  internal fun SeriesItem.toSeriesEntity(categoryId: Long, now: Long, nestedSkipKey: String?): SeriesEntity? {
    // Same checks as toMovieEntity; the two positional nulls leave those fields empty, and no
    // rating is set.
    val id = seriesId ?: return null
    val rawTitle = this.name?.trim().orEmpty()
    if (rawTitle.isBlank()) return null
    if (MediaCatalogFilter.shouldSkipTitle(rawTitle, nestedSkipKey)) return null
    val parsed = MediaTitleNormalizer.parse(rawTitle)
    val title = parsed.cleanTitle.ifBlank { rawTitle }
    if (MediaCatalogFilter.shouldSkipTitle(title, nestedSkipKey)) return null
    return SeriesEntity(
      seriesId = id,
      categoryId = categoryId,
      name = title,
      providerTitle = rawTitle,
      normalizedTitle = MediaTitleNormalizer.normalizedSearchKeyFromCleanTitle(title),
      posterUrl = cover?.trim()?.ifBlank { null },
      null,
      null,
      year = parsed.year ?: guessYear(rawTitle),
      updatedAt = now,
    )
  }

  private fun StreamItem.toLiveEntity(categoryId: Long, filterKey: String?): LiveChannelEntity? {
    // Returns null for a missing id, a blank name, or a name the live filter skips.
    val id = streamId ?: return null
    val name = this.name?.trim().orEmpty()
    if (name.isBlank()) return null
    if (MediaCatalogFilter.shouldSkipLiveTitle(name, filterKey)) return null
    return LiveChannelEntity(
      streamId = id,
      categoryId = categoryId,
      name = name,
      logoUrl = streamIcon?.trim()?.ifBlank { null },
      epgChannelId = epgChannelId?.trim()?.ifBlank { null },
    )
  }

  private fun guessYear(title: String): Int? {
    val m = YEAR_RE.find(title) ?: return null
    val y = m.groupValues.getOrNull(1)?.toIntOrNull() ?: return null
    val currentYear = Calendar.getInstance().get(Calendar.YEAR)
    // For example, "Dune 2021 4K" gives 2021, while a match above the current year plus one gives
    // null.
    return if (y in 1900..(currentYear + 1)) y else null
  }

  /** The whole LIKE pattern that the movie search queries take: the cleaned query in % wildcards. */
  private fun likeQuery(q: String): String = "%${MediaTitleNormalizer.parse(q).cleanTitle.ifBlank { q.trim() }}%"

  internal fun ftsQuery(q: String): String {
    // The cleaned title plus the parsed year, for example "Dune 2021", is handed to
    // FtsQueryBuilder.
    val parsed = MediaTitleNormalizer.parse(q)
    val mergedQuery = buildString {
      append(parsed.cleanTitle.ifBlank { q })
      parsed.year?.let {
        append(' ')
        append(it)
      }
    }
    return FtsQueryBuilder.build(mergedQuery)
  }

  /** Removes cached movies outside the given categories. */
  suspend fun purgeMoviesOutsideCategories(categoryIds: List<Long>): Unit =
    withContext(Dispatchers.IO) {
      // Runs purgeMoviesOutsideCategoriesInner with the ids on the IO dispatcher.
      purgeMoviesOutsideCategoriesInner(categoryIds)
    }

  suspend fun purgeSeriesOutsideCategories(categoryIds: List<Long>): Unit =
    withContext(Dispatchers.IO) {
      // Same as purgeMoviesOutsideCategories, for series.
      purgeSeriesOutsideCategoriesInner(categoryIds)
    }

  /** Removes cached movies and series outside the currently stored (positive) category ids. */
  suspend fun pruneProviderCatalogToCurrentCategories(): Unit =
    withContext(Dispatchers.IO) {
      // Only positive stored ids are kept, each listed once.
      val keepMovie = cats.list(CatalogType.MOVIE).map { it.categoryId }.filter { it > 0L }.distinct()
      val keepSeries = cats.list(CatalogType.SERIES).map { it.categoryId }.filter { it > 0L }.distinct()
      // The two-list overload runs inside one transaction, so the movie and series prunes are
      // applied together.
      db.withTransaction {
        pruneProviderCatalogToCurrentCategories(keepMovie, keepSeries)
      }
    }

    /**
     * Category order for global search: recently used categories first, then the remaining
     * visible categories, with names matching the type's keywords ahead of the rest.
     */
    suspend fun prioritizedSearchCategories(type: CatalogType): List<CategoryEntity> {
        val visible = visibleCategoryEntities(type).ifEmpty { allVisibleCategoryEntities(type) }
        if (visible.isEmpty()) return emptyList()
        val recentKey = when (type) {
            CatalogType.MOVIE -> "recent_movie_cats"
            CatalogType.SERIES -> "recent_series_cats"
            CatalogType.LIVE -> "recent_live_cats"
        }
        val byId = visible.associateBy { it.categoryId }
        // Recent ids keep their recency order and only match visible categories.
        val recentFirst = recentCategoryIds(recentKey)
            .mapNotNull { byId[it] }
            .distinctBy { it.categoryId }
        val tokens = when (type) {
            CatalogType.MOVIE -> listOf("movie", "movies", "film", "films", "vod", "kino", "cinema", "4k", "uhd", "fhd", "hd")
            CatalogType.SERIES -> listOf("series", "serije", "shows", "tv show", "season", "sezona", "4k", "uhd", "fhd", "hd")
            CatalogType.LIVE -> listOf("live", "tv")
        }
        // For example, "Movies 4K" scores 3, for "movie", "movies" and "4k", and "Movies UHD"
        // scores 4, because "hd" also matches inside "uhd".
        val remaining = visible.sortedWith(
            compareByDescending<CategoryEntity> { category ->
                val name = category.name.lowercase()
                tokens.count { token -> name.contains(token) }
            }.thenBy { it.name.lowercase() }
        )
        // Recent categories appear again in the sorted part, so distinctBy keeps their first,
        // recent position.
        return (recentFirst + remaining).distinctBy { it.categoryId }
    }

    private suspend fun allVisibleCategoryEntities(type: CatalogType): List<CategoryEntity> =
        cats.list(type).filter { isUsableProviderCategory(it.name) }

    private suspend fun visibleCategoryEntities(type: CatalogType): List<CategoryEntity> {
        val visible = cats.list(type).filter { isUsableProviderCategory(it.name) }
        val whitelist = categoryWhitelist(type)
        if (whitelist.isEmpty()) return visible
        val byId = visible.associateBy { it.categoryId }
        // Whitelist order wins. A whitelist that matches no visible category, for example [99] for
        // an unknown id, falls back to every visible one.
        return whitelist.mapNotNull { byId[it] }.ifEmpty { visible }
    }

    private suspend fun isCategoryAllowed(type: CatalogType, categoryId: Long): Boolean {
        if (categoryId <= 0L) return false
        val whitelist = categoryWhitelist(type)
        val known = cats.list(type)
            .filter { isUsableProviderCategory(it.name) }
            .map { it.categoryId }
        // ProviderLoadPolicy decides using the whitelist and the usable known ids.
        return ProviderLoadPolicy.isCategoryAllowed(categoryId, whitelist, known)
    }

    private suspend fun categoryWhitelist(type: CatalogType): List<Long> {
        val raw = when (type) {
            CatalogType.MOVIE -> AppPrefs.movieCategoryWhitelistFlow(context).first()
            CatalogType.SERIES -> AppPrefs.seriesCategoryWhitelistFlow(context).first()
            CatalogType.LIVE -> AppPrefs.tvCategoryWhitelistFlow(context).first()
        }
        // For example, "12, 7,x,-3,12" gives [12, 7].
        return raw.split(',').mapNotNull { it.trim().toLongOrNull() }
            .filter { it > 0L }
            .distinct()
    }

    private fun isUsableProviderCategory(name: String?): Boolean {
        val clean = name?.trim().orEmpty()
        if (clean.isBlank()) return false
        // Names the filter flags as Arabic text are not usable.
        if (MediaCatalogFilter.isArabicText(clean)) return false
        // Provider section headers are visual separators, not real playable categories.
        if (MediaCatalogFilter.isProviderSeparator(clean)) return false
        return true
    }

    suspend fun categoryName(type: CatalogType, categoryId: Long): String? =
        cats.list(type).find { it.categoryId == categoryId }?.name

    suspend fun repairBadLocalCatalogIfNeeded(): Boolean = withContext(Dispatchers.IO) {
        // A failed count reads as 0.
        val badMovies = try { movies.countBadTitles() } catch (e: CancellationException) { throw e } catch (_: Throwable) { 0 }
        val badSeries = try { series.countBadTitles() } catch (e: CancellationException) { throw e } catch (_: Throwable) { 0 }

        // Only reports whether bad titles exist; nothing is changed here.
        if (badMovies <= 0 && badSeries <= 0) return@withContext false
        true
    }
    suspend fun finalizeProSetupWarmCache(
        onProgress: ((phase: String, processed: Int, total: Int) -> Unit)? = null,
    ): Int = withContext(Dispatchers.IO) {
        // Only reports completion; no repository work runs here.
        onProgress?.invoke("done", 0, 0)
        0
    }
    suspend fun applyResolvedDetailsToLocalDb(
        type: ContentType,
        localId: Long,
        response: CloudMediaResolveResponse,
    ): Boolean = withContext(Dispatchers.IO) {
        when (type) {
            ContentType.MOVIE -> {
                val existing = movies.byId(localId) ?: return@withContext false
                // Do NOT wipe existing rich metadata if cloud returned empty values.
                val hasAny =
                    (response.tmdbId != null ||
                        !response.overview.isNullOrBlank() ||
                        !response.poster.isNullOrBlank() ||
                        !response.backdrop.isNullOrBlank() ||
                        response.rating != null)
                if (!hasAny) return@withContext false

                val updateTime = System.currentTimeMillis()

                // The response title, or else the stored name, is cleaned; if cleaning leaves
                // nothing, the stored name is kept.
                val enrichedName = metadataDisplayTitle(response.title ?: existing.name)
                // Each field takes the response value when it is not null, otherwise the stored
                // one, and a non-positive TMDB id becomes null.
                movies.updateMetadata(
                    streamId = localId,
                    name = enrichedName ?: existing.name,
                    posterUrl = response.poster ?: existing.posterUrl,
                    year = response.year ?: existing.year,
                    tmdbId = (response.tmdbId ?: existing.tmdbId)?.takeIf { it > 0L },
                    overview = response.overview ?: existing.overview,
                    rating = response.rating ?: existing.rating,
                    backdropUrl = response.backdrop ?: existing.backdropUrl,
                    metadataUpdatedAt = updateTime,
                    updatedAt = updateTime,
                )
            }
            ContentType.SERIES -> {
                val existing = series.byId(localId) ?: return@withContext false
                // Same presence check and merge as the movie branch, against the series row.
                val hasAny =
                    (response.tmdbId != null ||
                        !response.overview.isNullOrBlank() ||
                        !response.poster.isNullOrBlank() ||
                        !response.backdrop.isNullOrBlank() ||
                        response.rating != null)
                if (!hasAny) return@withContext false

                val updateTime = System.currentTimeMillis()
                val enrichedName = metadataDisplayTitle(response.title ?: existing.name)
                series.updateMetadata(
                    seriesId = localId,
                    name = enrichedName ?: existing.name,
                    posterUrl = response.poster ?: existing.posterUrl,
                    year = response.year ?: existing.year,
                    tmdbId = (response.tmdbId ?: existing.tmdbId)?.takeIf { it > 0L },
                    overview = response.overview ?: existing.overview,
                    rating = response.rating ?: existing.rating,
                    backdropUrl = response.backdrop ?: existing.backdropUrl,
                    metadataUpdatedAt = updateTime,
                    updatedAt = updateTime,
                )
            }
            else -> return@withContext false
        }
        true
    }

    // Always writes the cleaned values; the result tells whether the item carried any metadata.
    internal suspend fun applyMovieResolvedMetadata(
        streamId: Long,
        item: com.example.tviptv.cloud.CloudMediaResolveBatchResult,
    ): Boolean {
        val hasAny = item.tmdbId != null ||
            !item.overview.isNullOrBlank() ||
            !item.poster.isNullOrBlank() ||
            item.rating != null
        val updateTime = System.currentTimeMillis()
        // The name is taken from the TMDB title, then the title, then the provider title, and then
        // cleaned.
        val enrichedName = metadataDisplayTitle(item.tmdbTitle?.trim().orEmpty().ifBlank { item.title?.trim().orEmpty() }.ifBlank { item.providerTitle?.trim().orEmpty() })
        // If no usable name is found and the row does not exist, the function returns false before
        // writing.
        movies.updateMetadata(
            streamId = streamId,
            name = enrichedName ?: movies.byId(streamId)?.name ?: return false,
            posterUrl = item.poster?.trim()?.takeIf { it.isNotBlank() },
            year = item.year?.takeIf { it in 1900..2100 },
            tmdbId = item.tmdbId?.takeIf { it > 0L },
            overview = item.overview?.trim()?.takeIf { it.isNotBlank() },
            rating = item.rating?.takeIf { it > 0.0 },
            backdropUrl = item.backdrop?.trim()?.takeIf { it.isNotBlank() },
            metadataUpdatedAt = updateTime,
            updatedAt = updateTime,
        )
        return hasAny
    }

    // Always writes the cleaned values; the result tells whether the item carried any metadata.
    internal suspend fun applySeriesResolvedMetadata(
        seriesId: Long,
        item: com.example.tviptv.cloud.CloudMediaResolveBatchResult,
    ): Boolean {
        val hasAny = item.tmdbId != null ||
            !item.overview.isNullOrBlank() ||
            !item.poster.isNullOrBlank() ||
            item.rating != null
        val updateTime = System.currentTimeMillis()
        // Same name order and early return as applyMovieResolvedMetadata.
        val enrichedName = metadataDisplayTitle(item.tmdbTitle?.trim().orEmpty().ifBlank { item.title?.trim().orEmpty() }.ifBlank { item.providerTitle?.trim().orEmpty() })
        series.updateMetadata(
            seriesId = seriesId,
            name = enrichedName ?: series.byId(seriesId)?.name ?: return false,
            posterUrl = item.poster?.trim()?.takeIf { it.isNotBlank() },
            year = item.year?.takeIf { it in 1900..2100 },
            tmdbId = item.tmdbId?.takeIf { it > 0L },
            overview = item.overview?.trim()?.takeIf { it.isNotBlank() },
            rating = item.rating?.takeIf { it > 0.0 },
            backdropUrl = item.backdrop?.trim()?.takeIf { it.isNotBlank() },
            updatedAt = updateTime,
            metadataUpdatedAt = updateTime,
        )
        return hasAny
    }

    private suspend fun recentCategoryIds(key: String): List<Long> =
        meta.get(key).orEmpty().split(',')
            .mapNotNull { it.trim().toLongOrNull() }
            .filter { it > 0L }
            .distinct()

    /**
     * complete is false whenever the paged sync stopped early or its counts did not match; total
     * is the server's total, clamped at 0 in most paths.
     */
    private data class CloudMediaSnapshotResult(
        val mediaType: String,
        val complete: Boolean,
        val imported: Int,
        val total: Int,
        val version: String
    )

    /**
     * Result of a local import: categories processed, items written and categories that failed.
     */
    data class LocalCatalogBuildResult(
        val type: CatalogType,
        val categories: Int = 0,
        val items: Int = 0,
        val failedCategories: Int = 0
    )

    // Splits camel-cased words apart and collapses whitespace before the title is used for lookups.
    private fun metadataLookupTitle(value: String): String {
        // On a cleaned title, "TheDarkKnight" becomes "The Dark Knight" and "HTMLParser" becomes
        // "HTML Parser"; whitespace runs then collapse to single spaces.
        val cleaned = MediaTitleNormalizer.parse(value).cleanTitle.ifBlank { value }
            .replace(Regex("(?<=[a-z0-9])(?=[A-Z])"), " ")
            .replace(Regex("(?<=[A-Z])(?=[A-Z][a-z])"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
        // Titles that look bad or are filtered out give "", which metadataDisplayTitle turns into
        // null.
        if (MediaTitleNormalizer.isBadDisplayTitle(cleaned) ||
            MediaCatalogFilter.shouldSkipTitle(cleaned)
        ) {
            return ""
        }
        return cleaned
    }

    private fun metadataDisplayTitle(value: String): String? {
        return metadataLookupTitle(value).ifBlank { null }
    }

    /**
     * For example, localCatalogKey(MOVIE) is "local_catalog:MOVIE:last".
     */
    internal fun localCatalogKey(type: CatalogType): String = "local_catalog:${type.name}:last"

    /**
     * For example, catKey(MOVIE, 12) is "cat_refresh:MOVIE:12", the key shared by the freshness
     * checks, the imports and the category locks.
     */
    internal fun catKey(type: CatalogType, categoryId: Long): String = "cat_refresh:${type.name}:$categoryId"

    /**
     * For example, categoryRefreshKey(LIVE) is "category_refresh:LIVE".
     */
    internal fun categoryRefreshKey(type: CatalogType): String = "category_refresh:${type.name}"

    // Cached rows are only replaced when the incoming set is non-empty and at least half the cached size.
    private fun canReplaceCachedRows(
        cachedCount: Int,
        incomingCount: Int
    ): Boolean {
        if (incomingCount <= 0) return false
        if (cachedCount <= 0) return true
        // For example, 1000 cached rows and 500 incoming allow replacing, while 499 do not. The
        // Long math keeps the doubling from overflowing an Int.
        return incomingCount.toLong() * 2L >= cachedCount.toLong()
    }

    /**
     * In-memory lookups built once per sync: TMDB id, "titlekey#year" and title key.
     */
    private data class MovieDiscoveryIndex(
        val byTmdb: Map<Long, MovieEntity>,
        val byTitleYear: Map<String, MovieEntity>,
        val byTitle: Map<String, MovieEntity>
    )

    /**
     * Series form of the same lookups.
     */
    private data class SeriesDiscoveryIndex(
        val byTmdb: Map<Long, SeriesEntity>,
        val byTitleYear: Map<String, SeriesEntity>,
        val byTitle: Map<String, SeriesEntity>
    )
}

/**
 * Like runCatching, but rethrows CancellationException, which kotlinx.coroutines uses on the JVM
 * as well, so cancelled coroutines stop instead of turning into a failed Result.
 */
private inline fun <T> runCatchingCancellable(block: () -> T): Result<T> =
    try {
        Result.success(block())
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (throwable: Throwable) {
        Result.failure(throwable)
    }
