package com.example.tviptv.catalog

import android.content.Context
import android.util.Log
import androidx.room.withTransaction
import com.example.tviptv.AppPrefs
import com.example.tviptv.db.CatalogDatabase
import com.example.tviptv.db.CatalogMetaDao
import com.example.tviptv.db.CatalogMetaEntity
import com.example.tviptv.db.CatalogType
import com.example.tviptv.db.CategoryEntity
import com.example.tviptv.db.LiveDao
import com.example.tviptv.provider.ContentProviderRepository
import com.example.tviptv.util.MediaCatalogFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

class CatalogRepository(private val context: Context) {
    companion object {
        private const val TAG = "CatalogRepository"
    }

    private val db: CatalogDatabase = CatalogDatabase.get(context)
    private val live: LiveDao = db.liveDao()
    private val meta: CatalogMetaDao = db.catalogMetaDao()
    private val provider: ContentProviderRepository = ContentProviderRepository(context)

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
        // Order sets priority: distinct keeps the first copy and take(15) drops from the end, so
        // startup ids outrank recent, whitelist and prioritized ones.
        return (startup + recent + whitelist + prioritized)
            .filter { it > 0L }
            .distinct()
            .take(15)
    }

    suspend fun refreshLiveCategory(categoryId: Long) = withContext(Dispatchers.IO) {
        val catName = categoryName(CatalogType.LIVE, categoryId)
        if (MediaCatalogFilter.shouldSkipCategory(catName)) return@withContext
        // Counted before fetching so the new row count can be compared against what was cached.
        val oldCount = live.listByCategory(categoryId).size
        val rows = provider.liveStreams(categoryId.toString())
            .mapNotNull { it.toLiveEntity(categoryId, catName) }
        // An empty fetch never clears the cache and never stamps meta, so the category still reads
        // as stale.
        if (rows.isEmpty()) {
            Log.w(TAG, "refreshLiveCategory returned empty cat=$categoryId; keeping existing cache")
            return@withContext
        }
        // When the new set looks partial against the cached count, old rows are merged rather than
        // deleted.
        val allowDelete = canReplaceCachedRows(oldCount, rows.size)
        if (!allowDelete) {
            Log.w(TAG, "Live category refresh looks partial cat=$categoryId cached=$oldCount received=${rows.size}; merging safely")
        }
        // Delete and insert commit together, so readers never see the category half emptied.
        db.withTransaction {
            refreshLiveCategoryRows(allowDelete, categoryId, rows)
        }
        // Stamped only after a non-empty write succeeds; the value is epoch milliseconds as a
        // string.
        meta.put(CatalogMetaEntity(catKey(CatalogType.LIVE, categoryId), System.currentTimeMillis().toString()))
    }


    suspend fun refreshMovieCategory(categoryId: Long): Unit = withContext(Dispatchers.IO) {
        // Movies are checked against the allowed set before any fetch; live categories are not.
        if (!isCategoryAllowed(CatalogType.MOVIE, categoryId)) return@withContext
        val catName = categoryName(CatalogType.MOVIE, categoryId)
        if (MediaCatalogFilter.shouldSkipCategory(catName)) return@withContext
        val now = System.currentTimeMillis()
        // A missing category name is stored as an empty string.
        importMovieCategoryLocal(CategoryEntity(CatalogType.MOVIE, categoryId, catName ?: ""), now, clearBefore = true)
    }

    suspend fun refreshCatalogCategoryForSync(type: CatalogType, categoryId: Long): Int = withContext(Dispatchers.IO) {
        refreshCatalogCategoryForSyncInner(type, categoryId)
    }

    suspend fun ensureCatalogCategoryFreshForSync(type: CatalogType, categoryId: Long): Int = withContext(Dispatchers.IO) {
        ensureCatalogCategoryFreshInner(type, categoryId)
    }

    suspend fun ensureGlobalSearchReady(
        type: CatalogType,
        onProgress: ((loaded: Int, total: Int) -> Unit)? = null,
    ) = withContext(Dispatchers.IO) {
        ensureGlobalSearchReadyInner(type, onProgress)
    }
}
