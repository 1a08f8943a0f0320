/*
 * Looks up series variants whose normalized title matches the given title, optionally narrowed by
 * year, and maps each to a provider-variant library item.
 */
package com.example.tviptv.catalog

import com.example.tviptv.library.LibraryItem
import com.example.tviptv.util.MediaTitleNormalizer

internal suspend fun CatalogRepository.loadSeriesProviderMatches(title: String, year: Int, limit: Int): List<LibraryItem> {
    val key = MediaTitleNormalizer.normalizedSearchKey(title)
    if (key.isBlank()) return emptyList()
    // A non-positive year becomes null, and the limit is clamped to 1..200, so 0 asks for 1 row
    // and 500 asks for 200.
    return series.variantsByNormalizedTitle(
        normalizedTitle = key,
        year = year.takeIf { it > 0 },
        limit = limit.coerceIn(1, 200)
    ).map { it.toSeriesProviderVariantItem() }
}
