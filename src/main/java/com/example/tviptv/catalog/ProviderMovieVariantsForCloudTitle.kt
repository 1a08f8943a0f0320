package com.example.tviptv.catalog

import com.example.tviptv.library.LibraryItem
import com.example.tviptv.util.MediaTitleNormalizer

/**
 * Filmes do catálogo com o mesmo título normalizado (e ano) que um item da biblioteca cloud.
 * O limite é mantido entre 1 e 200.
 */
suspend fun CatalogRepository.loadProviderMovieVariants(item: LibraryItem, limit: Int): List<LibraryItem> {
    val key = MediaTitleNormalizer.normalizedSearchKey(item.title)
    // A blank normalized title returns an empty list without querying movies.
    if (key.isBlank()) return emptyList()
    // For example, limit 0 becomes 1 and limit 500 becomes 200.
    val safeLim = limit.coerceIn(1, 200)
    return movies.variantsByNormalizedTitle(key, item.year, safeLim).map { it.toMovieProviderVariantItem() }
}
