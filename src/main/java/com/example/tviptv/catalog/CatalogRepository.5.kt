package com.example.tviptv.catalog

import android.util.Log
import androidx.paging.Pager
import androidx.paging.PagingData
import androidx.paging.map
import com.example.tviptv.db.CatalogMetaDao
import com.example.tviptv.db.CatalogMetaEntity
import com.example.tviptv.db.CatalogType
import com.example.tviptv.db.LiveDao
import com.example.tviptv.db.MovieDao
import com.example.tviptv.db.SeriesDao
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.provider.ProviderLoadPolicy
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CatalogRepository(
    private val movies: MovieDao,
    private val series: SeriesDao,
    private val live: LiveDao,
    private val meta: CatalogMetaDao,
) {

    private val TAG = "CatalogRepository"

    private val categoryRefreshLocks = ConcurrentHashMap<String, Mutex>()

    // Freshness window for per-category data, in milliseconds.
    private val TTL_48H = 48L * 60 * 60 * 1000

    /**
     * If the category's local data is not fresh, refresh it.
     * Requests for the same category are serialized.
     */
    suspend fun ensureCategoryFresh(type: CatalogType, categoryId: Long) {
        // Non-positive ids return without refreshing or throwing.
        if (categoryId <= 0L) return
        val key = catKey(type, categoryId)
        // getOrPut on a ConcurrentHashMap hands every caller the same Mutex per key, so concurrent
        // requests for one category wait instead of refreshing twice. Entries are never removed,
        // leaving one lock per category key ever requested.
        val lock = categoryRefreshLocks.getOrPut(key) { Mutex() }
        lock.withLock {
            val now = System.currentTimeMillis()
            // A missing or unparsable timestamp becomes 0, which is treated as never refreshed.
            val last = meta.get(key)?.toLongOrNull() ?: 0L
            val localCount = categoryLocalCount(type, categoryId)
            if (ProviderLoadPolicy.isLocalCacheFresh(localCount, last, now, TTL_48H)) {
                return@withLock
            }
            // Lets a recent checkpoint for an empty category stop repeated fetches within the TTL.
            if (ProviderLoadPolicy.isEmptyCategoryCheckpointFresh(localCount, last, now, TTL_48H)) {
                return@withLock
            }
            try {
                // Make sure the category lists are loaded first.
                ensureCategoriesLoaded(type)
                when (type) {
                    CatalogType.MOVIE  -> refreshMovieCategory(categoryId)
                    CatalogType.SERIES -> refreshSeriesCategory(categoryId)
                    CatalogType.LIVE   -> refreshLiveCategory(categoryId)
                }
                // Even if refresh succeeded but the category is empty, remember the
                // server's answer so opening an empty section does not hit the API every time.
                if (categoryLocalCount(type, categoryId) <= 0) {
                    // The timestamp is taken before the refresh, so the TTL window counts from
                    // when the check began.
                    meta.put(CatalogMetaEntity(key, now.toString()))
                    Log.i(TAG, "Category $type/$categoryId is empty on this account; checkpoint cached")
                }
            } catch (t: Throwable) {
                // Cancellation must propagate unchanged, so it skips the keep-stale-rows fallback
                // below.
                if (t is CancellationException) throw t
                Log.w(TAG, "ensureCategoryFresh failed type=$type cat=$categoryId", t)
                // If local rows already exist, keep them instead of failing.
                if (categoryLocalCount(type, categoryId) > 0) return@withLock
                throw t
            }
        }
    }

    // Number of rows stored locally for a category.
    suspend fun categoryLocalCount(type: CatalogType, categoryId: Long): Int =
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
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
        // Zero means "no bound". Either bound being set picks the filtered query, e.g.
        // yearMin=2000, yearMax=0 passes both values.
        val filtered = yearMin != 0 || yearMax != 0
        return Pager(CatalogPaging.standard()) {
            when {
                // A non-blank query searches with no categoryId and ignores the sort.
                query.isNotBlank() -> if (filtered) movies.searchPagingFiltered(ftsQuery(query), yearMin, yearMax)
                                      else movies.searchPaging(ftsQuery(query))
                sort == SortMode.AZ          -> if (filtered) movies.pagingByCategoryAzFiltered(categoryId, yearMin, yearMax)
                                                 else movies.pagingByCategoryAz(categoryId)
                sort == SortMode.YEAR_DESC   -> if (filtered) movies.pagingByCategoryYearDescFiltered(categoryId, yearMin, yearMax)
                                                 else movies.pagingByCategoryYearDesc(categoryId)
                else -> if (filtered) movies.pagingByCategoryRecentFiltered(categoryId, yearMin, yearMax)
                        else movies.pagingByCategoryRecent(categoryId)
            }
        }.flow.map { page -> page.map { movie -> movie.toLibraryItem() } }
    }

    fun moviesAllPager(
        query: String,
        sort: SortMode,
        yearMin: Int = 0,
        yearMax: Int = 0,
    ): Flow<PagingData<LibraryItem>> {
        val filtered = yearMin != 0 || yearMax != 0
        return Pager(CatalogPaging.standard()) {
            when {
                query.isNotBlank() -> if (filtered) movies.searchPagingFiltered(ftsQuery(query), yearMin, yearMax)
                                      else movies.searchPaging(ftsQuery(query))
                sort == SortMode.AZ          -> if (filtered) movies.pagingAllAzFiltered(yearMin, yearMax)
                                                 else movies.pagingAllAz()
                sort == SortMode.YEAR_DESC   -> if (filtered) movies.pagingAllYearDescFiltered(yearMin, yearMax)
                                                 else movies.pagingAllYearDesc()
                else -> if (filtered) movies.pagingAllRecentFiltered(yearMin, yearMax)
                        else movies.pagingAllRecent()
            }
        }.flow.map { page -> page.map { movie -> movie.toLibraryItem() } }
    }

}
