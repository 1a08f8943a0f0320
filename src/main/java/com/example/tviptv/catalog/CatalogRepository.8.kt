package com.example.tviptv.catalog

import android.content.Context
import com.example.tviptv.R
import com.example.tviptv.db.CatalogType
import com.example.tviptv.db.MovieDao
import com.example.tviptv.db.SeriesDao
import com.example.tviptv.library.ContentType
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.localization.uiText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CatalogRepository(
    private val context: Context,
    private val movies: MovieDao,
    private val series: SeriesDao
) {
    /**
     * The tile defaults are 48 here and 200 for the cached variant.
     */
    suspend fun categoryTiles(type: CatalogType, limit: Int = 48): List<LibraryItem> =
        withContext(Dispatchers.IO) { loadCategoryTiles(type, limit) }

    suspend fun categoryTilesCached(type: CatalogType, limit: Int = 200): List<LibraryItem> =
        withContext(Dispatchers.IO) { loadCategoryTilesCached(type, limit) }

    private suspend fun categoryTilesFromLocalCache(type: CatalogType, limit: Int): List<LibraryItem> {
        // The limit is clamped to 1..500, so 0 still yields one category and 1000 yields at most
        // 500.
        val entities = visibleCategoryEntities(type).take(limit.coerceIn(1, 500))
        // Each category issues its own poster query, so the number of DAO calls grows with the
        // number of categories returned.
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
            // shows the localized all-categories text. The position carries the category's
            // updatedAt.
            LibraryItem(
                id = "$prefix:${category.categoryId}",
                type = mediaType,
                categoryId = category.categoryId,
                title = category.name.trim().let { if (it.equals("all", ignoreCase = true)) context.uiText(R.string.runtime_all_categories) else it },
                poster = poster,
                position = category.updatedAt
            )
        }
    }

    /**
     * Unlike the snapshot and variant lookups, no switch to Dispatchers.IO happens here, so the
     * call runs on the caller's dispatcher.
     */
    suspend fun moviesCloudCatalogRailItems(railKey: String, limit: Int = 200): List<LibraryItem> =
        cloudMovieRailItems(railKey, limit)

    suspend fun seriesCloudCatalogRailItems(railKey: String, limit: Int = 200): List<LibraryItem> =
        cloudSeriesRailItems(railKey, limit)

    suspend fun providerMovieVariantsForCloudTitle(item: LibraryItem, limit: Int = 80): List<LibraryItem> =
        withContext(Dispatchers.IO) { loadProviderMovieVariants(item, limit) }

    suspend fun providerSeriesVariantsForCloudTitle(item: LibraryItem, limit: Int = 80): List<LibraryItem> =
        withContext(Dispatchers.IO) { loadProviderSeriesVariants(item, limit) }

    suspend fun moviesProviderMatchesSnapshot(title: String, year: Int = 0, limit: Int = 80): List<LibraryItem> =
        withContext(Dispatchers.IO) { loadMoviesProviderMatches(title, year, limit) }

    suspend fun seriesProviderMatchesSnapshot(title: String, year: Int = 0, limit: Int = 80): List<LibraryItem> =
        withContext(Dispatchers.IO) { loadSeriesProviderMatches(title, year, limit) }

    /**
     * By default at most 8 categories are scanned.
     */
    suspend fun findMovieMatchesSmart(
        title: String,
        year: Int = 0,
        limit: Int = 80,
        scanLimitCategories: Int = 8
    ): List<LibraryItem> =
        withContext(Dispatchers.IO) {
            loadMovieMatchesSmart(title, year, limit, scanLimitCategories)
        }

    suspend fun findSeriesMatchesSmart(
        title: String,
        year: Int = 0,
        limit: Int = 80,
        scanLimitCategories: Int = 8
    ): List<LibraryItem> =
        withContext(Dispatchers.IO) {
            loadSeriesMatchesSmart(title, year, limit, scanLimitCategories)
        }

    // A missing year is passed on as 0.
    suspend fun findMovieVariantsForCloudTitleSmart(item: LibraryItem, limit: Int = 80): List<LibraryItem> =
        findMovieMatchesSmart(item.title, item.year ?: 0, limit)

    suspend fun findSeriesVariantsForCloudTitleSmart(item: LibraryItem, limit: Int = 80): List<LibraryItem> =
        findSeriesMatchesSmart(item.title, item.year ?: 0, limit)
}
