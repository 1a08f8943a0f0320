/*
 * Fetches a series discovery rail by key, drops titles rejected by MediaCatalogFilter, and maps
 * the rest to series library items.
 */
package com.example.tviptv.catalog

import com.example.tviptv.library.LibraryItem
import com.example.tviptv.util.MediaCatalogFilter
import kotlin.ranges.coerceIn

internal suspend fun CatalogRepository.cloudSeriesRailItems(limit: Int, railKey: String): List<LibraryItem> {
    // Out-of-range limits are clamped, so -5 becomes 1 and 300 becomes 200. Filtering can still
    // return fewer items.
    val safeLimit = limit.coerceIn(1, 200)
    return discoveryRails.seriesRail(railKey, safeLimit)
        .filter { !MediaCatalogFilter.shouldSkipTitle(it.name) }
        .map { it.toSeriesLibraryItem() }
}
