package com.example.tviptv.catalog

import android.util.Log
import com.example.tviptv.db.CatalogType
import com.example.tviptv.db.MovieDao
import com.example.tviptv.db.SeriesDao
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CatalogRepository(
    private val movies: MovieDao,
    private val series: SeriesDao,
) {

    // Refreshes the movie and series categories, then the cloud catalog, then rebuilds the
    // matched discovery rails. Returns the refreshed category item count plus the cloud count.
    suspend fun manualCatalogRefresh(): Int = withContext(Dispatchers.IO) {
        var total = 0
        refreshCategories(CatalogType.MOVIE)
        refreshCategories(CatalogType.SERIES)
        // The flag is cleared before any per-category refresh starts.
        setProviderBackfillComplete(false)

        manualRefreshCategoryIds(CatalogType.MOVIE).forEach { categoryId ->
            runCatching { refreshMovieCategory(categoryId) }
                .onFailure {
                    // runCatching also catches coroutine cancellation, so it is rethrown here;
                    // otherwise a cancelled refresh would be logged and the loop would keep going.
                    if (it is CancellationException) throw it
                    Log.w(TAG, "Manual movie refresh failed cat=$categoryId", it)
                }
            // This count runs even when the refresh failed, so the total includes whatever rows
            // this category already had stored.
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

        val cloudCount = runCatching { preloadFullCloudCatalog(force = true) }
            .onFailure {
                if (it is CancellationException) throw it
                Log.w(TAG, "Manual cloud catalog refresh failed", it)
            }
            .getOrDefault(0)
        runCatching { rebuildMatchedDiscoveryRailsFromCloudCatalog() }
            .onFailure {
                if (it is CancellationException) throw it
                Log.w(TAG, "Initial provider/cloud matching after manual catalog refresh failed", it)
            }

        total + cloudCount
    }

    companion object {
        private const val TAG = "CatalogRepository"
    }
}
