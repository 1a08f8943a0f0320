/*
 * Finds movie variants for a title by looking up its normalized key locally, refreshing
 * prioritized movie categories one at a time and retrying the lookup only when nothing is found. A
 * blank key returns an empty list, as does a scan with no match.
 */
package com.example.tviptv.catalog

import android.util.Log
import com.example.tviptv.db.CatalogType
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.util.MediaTitleNormalizer
import java.util.concurrent.CancellationException

suspend fun CatalogRepository.loadMovieMatchesSmart(
    title: String,
    year: Int,
    limit: Int,
    scanLimitCategories: Int,
): List<LibraryItem> {
    val key = MediaTitleNormalizer.normalizedSearchKey(title)
    if (key.isBlank()) return emptyList()

    // A year of zero or below is passed as null rather than as the raw value.
    val initialYear = year.takeIf { it > 0 }
    val initialMatches = movies.variantsByNormalizedTitle(
        normalizedTitle = key,
        year = initialYear,
        limit = limit.coerceIn(1, 200),
    ).map { it.toMovieProviderVariantItem() }
    if (initialMatches.isNotEmpty()) return initialMatches

    // Nothing cached locally yet: refresh categories one by one until a match shows up.
    ensureCategoriesLoaded(CatalogType.MOVIE)
    // The scan covers 1 to 40 categories: a limit of 100 gives 40, and 0 gives 1.
    val categories = prioritizedSearchCategories(CatalogType.MOVIE)
        .take(scanLimitCategories.coerceIn(1, 40))

    categories.forEach { category ->
        try {
            refreshMovieCategory(category.categoryId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Log.w("CatalogRepository", "Smart movie search category failed cat=${category.categoryId}", e)
        }

        val localMatches = movies.variantsByNormalizedTitle(
            normalizedTitle = key,
            year = initialYear,
            limit = limit.coerceIn(1, 200),
        ).map { it.toMovieProviderVariantItem() }
        if (localMatches.isNotEmpty()) return localMatches
    }

    return emptyList()
}
