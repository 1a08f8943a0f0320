/*
 * Searches local series variants first, then refreshes prioritized series categories one at a time
 * and searches again after each, returning the first non-empty result. A failed refresh is logged
 * and the scan moves on.
 */
package com.example.tviptv.catalog

import android.util.Log
import com.example.tviptv.db.CatalogType
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.util.MediaTitleNormalizer
import java.util.concurrent.CancellationException

suspend fun CatalogRepository.loadSeriesMatchesSmart(
    title: String,
    scanLimitCategories: Int,
    year: Int,
    limit: Int
): List<LibraryItem> {
    val normalizedTitle = MediaTitleNormalizer.normalizedSearchKey(title)
    // A title that normalizes to blank returns before any refresh.
    if (normalizedTitle.isBlank()) return emptyList()
    val immediate = searchLocalSeriesVariants(normalizedTitle, year, limit)
    if (immediate.isNotEmpty()) return immediate
    ensureCategoriesLoaded(CatalogType.SERIES)
    val categories = prioritizedSearchCategories(CatalogType.SERIES)
        .take(scanLimitCategories.coerceIn(1, 40))
    for (category in categories) {
        try {
            refreshSeriesCategory(category.categoryId)
        } catch (t: Throwable) {
            // Rethrown so the broad catch does not swallow coroutine cancellation.
            if (t is CancellationException) throw t
            Log.w("CatalogRepository", "Smart series search category failed cat=${category.categoryId}", t)
        }
        val matches = searchLocalSeriesVariants(normalizedTitle, year, limit)
        if (matches.isNotEmpty()) return matches
    }
    return emptyList()
}

private suspend fun CatalogRepository.searchLocalSeriesVariants(
    normalizedTitle: String,
    year: Int,
    limit: Int
): List<LibraryItem> {
    // Non-positive years mean "no year filter".
    val yearHint = year.takeIf { it > 0 }
    // The limit is clamped to 1..200 before the query.
    return series.variantsByNormalizedTitle(normalizedTitle, yearHint, limit.coerceIn(1, 200))
        .map { it.toSeriesProviderVariantItem() }
}
