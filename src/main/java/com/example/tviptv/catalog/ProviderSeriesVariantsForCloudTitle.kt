package com.example.tviptv.catalog

import com.example.tviptv.library.LibraryItem
import com.example.tviptv.util.MediaTitleNormalizer

/**
 * Séries no catálogo com o mesmo título normalizado que um item da biblioteca cloud.
 */
suspend fun CatalogRepository.loadProviderSeriesVariants(item: LibraryItem, limit: Int): List<LibraryItem> {
    val key = MediaTitleNormalizer.normalizedSearchKey(item.title)
    // A blank key returns an empty list before any lookup.
    if (key.isBlank()) return emptyList()
    val safeLim = limit.coerceIn(1, 200)
    // item.year is passed along with the key, as in the movie lookup.
    return series.variantsByNormalizedTitle(key, item.year, safeLim).map { it.toSeriesProviderVariantItem() }
}
