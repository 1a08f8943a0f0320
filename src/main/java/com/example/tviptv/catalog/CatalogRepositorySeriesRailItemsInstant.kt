/*
 * Builds a series rail by preferring the cached discovery rail for the key. If that is empty, it
 * uses a series query picked by the key. Both paths drop titles MediaCatalogFilter skips and map
 * the rest to LibraryItem.
 */
package com.example.tviptv.catalog

import com.example.tviptv.library.LibraryItem
import com.example.tviptv.util.MediaCatalogFilter
import java.util.Locale

internal suspend fun CatalogRepository.loadSeriesRailItemsInstant(limit: Int, railKey: String): List<LibraryItem> {
    val safeLimit = limit.coerceIn(1, 1_000)
    val cachedRail = discoveryRails.seriesRail(railKey, safeLimit)
        .filterNot { MediaCatalogFilter.shouldSkipTitle(it.name) }
        .map { it.toSeriesLibraryItem() }
    // The check runs after filtering, so a cached rail whose titles are all skipped also falls
    // through.
    if (cachedRail.isNotEmpty()) return cachedRail
    // Keys are lowercased first, so "Top_Rated" matches. Unknown keys get the recent list, and an
    // empty top-rated result falls back to newest-year.
    val fallback = when (railKey.lowercase(Locale.ROOT)) {
        "on_the_air", "airing_today" -> series.newestYearLimit(safeLimit)
        "top_rated" -> series.topRatedLimit(safeLimit).ifEmpty { series.newestYearLimit(safeLimit) }
        "trending" -> series.updatedAllLimit(safeLimit)
        else -> series.recentAllLimit(safeLimit)
    }
    return fallback
        .filterNot { MediaCatalogFilter.shouldSkipTitle(it.name) }
        .map { it.toSeriesLibraryItem() }
}
