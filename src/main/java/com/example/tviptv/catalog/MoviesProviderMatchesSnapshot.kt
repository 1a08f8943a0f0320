/*
 * Finds provider variants of one movie by normalized title, an optional year and a clamped limit,
 * and returns them as library items.
 */
package com.example.tviptv.catalog

import com.example.tviptv.library.LibraryItem
import com.example.tviptv.util.MediaTitleNormalizer

class MoviesProviderMatchesSnapshot(
    private val repository: CatalogRepository,
    private val title: String,
    private val year: Int,
    private val limit: Int
) {
    suspend operator fun invoke(): List<LibraryItem> {
        val normalized = MediaTitleNormalizer.normalizedSearchKey(title)
        // A title that normalizes to blank returns no matches without querying.
        if (normalized.isBlank()) return emptyList()
        // A year of zero or less passes null, so no year filter applies; the limit is clamped, so
        // 0 becomes 1 and 500 becomes 200.
        return repository.movies.variantsByNormalizedTitle(
            normalized,
            year.takeIf { it > 0 },
            limit.coerceIn(1, 200)
        ).map { with(repository) { it.toMovieProviderVariantItem() } }
    }
}
