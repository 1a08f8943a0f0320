package com.example.tviptv.catalog

import android.content.Context
import com.example.tviptv.db.CatalogDatabase
import com.example.tviptv.db.CatalogType
import com.example.tviptv.prefs.XtreamCreds
import com.example.tviptv.provider.ContentProviderRepository
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.sync.Mutex

class CatalogRepository(
  internal val context: Context,
  internal val provider: ContentProviderRepository,
  private val creds: XtreamCreds,
) {
  internal val db = CatalogDatabase.get(context)
  internal val cats = db.categoryDao()
  internal val movies = db.movieDao()
  internal val series = db.seriesDao()
  internal val episodes = db.episodeDao()
  internal val live = db.liveDao()
  internal val meta = db.metaDao()
  internal val discoveryRails = db.discoveryRailDao()
  internal val cloudTitles = db.cloudCatalogTitleDao()
  internal val categoryRefreshLocks = ConcurrentHashMap<String, Mutex>()
  private val categoryListRefreshLocks = ConcurrentHashMap<CatalogType, Mutex>()
  private val cloudPreloadMutex = Mutex()
  /**
   * 48 h is 172,800,000 ms, compared against wall-clock differences.
   */
  internal val TTL_48H = TimeUnit.HOURS.toMillis(48)
  private val TTL_10M = TimeUnit.MINUTES.toMillis(10)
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
    // This has no word boundaries, so it finds 1900–2099 inside longer digit runs too, such as
    // "2019" within "12019".
    private val YEAR_RE = Regex("(19\\d{2}|20\\d{2})")
  }

  /**
   * With a type, the per-type check decides on its own. Without one, every type is judged
   * together, so one refresh covers all three.
   */
  suspend fun ensureCategoriesLoaded(type: CatalogType? = null) {
    if (type != null) {
      ensureCategoriesLoadedForType(type)
      return
    }
    val now = System.currentTimeMillis()
    // Summed, so this is zero only when all three types are empty. A single empty type does not
    // trigger a refresh while the others have rows.
    val counts =
      listOf(CatalogType.LIVE, CatalogType.MOVIE, CatalogType.SERIES).sumOf { cats.count(it) }
    // The newest stamp wins, and missing or non-numeric values count as 0. If LIVE was stamped an
    // hour ago and MOVIE three days ago, the max is one hour, so nothing refreshes.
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

    refreshCategories()
  }

}
