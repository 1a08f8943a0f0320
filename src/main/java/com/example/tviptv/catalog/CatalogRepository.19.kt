package com.example.tviptv.catalog

import android.util.Log
import com.example.tviptv.db.CatalogType
import com.example.tviptv.db.CategoryEntity
import com.example.tviptv.db.MovieDao
import com.example.tviptv.db.SeriesDao
import java.util.concurrent.CancellationException

class CatalogRepository(
    internal val movies: MovieDao,
    internal val series: SeriesDao
) {
    private suspend fun importLocalMediaCategories(
        type: CatalogType,
        categories: List<CategoryEntity>,
        forceClear: Boolean = false,
        onProgress: ((done: Int, total: Int, items: Int) -> Unit)? = null
    ): LocalCatalogBuildResult {
        // One timestamp is shared by every category in this run.
        val now = System.currentTimeMillis()
        // Empty input returns zeros with no progress callback and skips the forceClear cleanup
        // below.
        if (categories.isEmpty()) return LocalCatalogBuildResult(type, 0, 0, 0)

        var imported = 0
        var failed = 0
        var done = 0
        categories.forEach { cat ->
            try {
                imported += when (type) {
                    CatalogType.MOVIE -> importMovieCategoryLocal(cat, now, forceClear)
                    CatalogType.SERIES -> importSeriesCategoryLocal(cat, now, forceClear)
                    CatalogType.LIVE -> 0
                }
            } catch (t: Throwable) {
                // Rethrow cancellation so it stops the loop instead of being counted as a failed
                // category.
                if (t is CancellationException) throw t
                failed++
                Log.w("CatalogRepository", "Local catalog import failed type=$type cat=${cat.categoryId}", t)
            } finally {
                // Counted in finally so progress reaches total even when categories fail; items is
                // the running item count, not categories.
                done++
                onProgress?.invoke(done, categories.size, imported)
            }
        }
        // Drop stored items whose categories are not in the imported set
        if (forceClear) {
            val validIds = categories.filter { it.categoryId > 0L }.map { it.categoryId }
            // Clearing runs only with at least one positive id to keep.
            if (validIds.isNotEmpty()) {
                when (type) {
                    CatalogType.MOVIE -> movies.clearExceptCategories(validIds)
                    CatalogType.SERIES -> series.clearExceptCategories(validIds)
                    CatalogType.LIVE -> Unit
                }
            }
        }
        // The second value counts all categories, including failed ones.
        return LocalCatalogBuildResult(type, categories.size, imported, failed)
    }

    private suspend fun tryImportProviderCatalogBulk(
        type: CatalogType,
        categories: List<CategoryEntity>,
        forceClear: Boolean,
        now: Long,
        onProgress: ((done: Int, total: Int, items: Int) -> Unit)?
    ): LocalCatalogBuildResult? {
        if (type != CatalogType.MOVIE && type != CatalogType.SERIES) return null

        val categoryIds = categories.mapNotNull { it.categoryId.takeIf { id -> id > 0L } }.toSet()
        val requestedNames = categories.associate { it.categoryId to it.name }

        Log.i(
            "CatalogRepository",
            "Bulk provider import disabled in Instant Provider Mode type=$type"
        )

        return null
    }
}
