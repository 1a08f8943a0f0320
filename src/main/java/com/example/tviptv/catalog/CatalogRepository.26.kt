package com.example.tviptv.catalog

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CatalogRepository {

    companion object {
        private const val TAG = "CatalogRepository"
    }

    /**
     * Refreshes the categories, then up to four recent live, movie and series categories each.
     * A failing category refresh is logged and skipped; cancellation is rethrown.
     */
    suspend fun dailyWarmRefresh() = withContext(Dispatchers.IO) {
        // Not wrapped in runCatching, so a failure here propagates and no category refresh runs.
        refreshCategories()
        // Cancellation is rethrown so runCatching cannot swallow it. Any other failure skips only
        // that category. Kinds run in order, each capped at four ids.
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

}
