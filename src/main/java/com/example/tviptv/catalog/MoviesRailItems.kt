/*
 * Builds a movie rail's items. The provider's discovery rail is tried first. Only if it yields
 * nothing after title filtering does a local query, chosen by rail key, supply the items. Both
 * paths drop skipped titles and map entities the same way.
 */
package com.example.tviptv.catalog

import com.example.tviptv.library.LibraryItem
import com.example.tviptv.util.MediaCatalogFilter

class MoviesRailItems(
    private val limit: Int,
    private val repository: CatalogRepository,
    private val railKey: String
) {
    suspend operator fun invoke(): List<LibraryItem> {
        // Clamps the limit to 1..1000, so 0 becomes 1 and 5000 becomes 1000.
        val safeLimit = limit.coerceIn(1, 1000)
        val providerRail = repository.discoveryRails
            .movieRail(railKey, safeLimit)
            .asSequence()
            .filterNot { MediaCatalogFilter.shouldSkipTitle(it.name) }
            .map { with(repository) { it.toMovieLibraryItem() } }
            .toList()
        // The fallback also runs when the provider returned rows but every title was skipped.
        if (providerRail.isNotEmpty()) return providerRail
        // Key matching ignores case, and any unknown key falls to recentAllLimit.
        val entities = when (railKey.lowercase()) {
            "top_rated" -> repository.movies.topRatedLimit(safeLimit).ifEmpty {
                repository.movies.newestYearLimit(safeLimit)
            }
            "now_playing", "upcoming" -> repository.movies.newestYearLimit(safeLimit)
            "trending" -> repository.movies.updatedAllLimit(safeLimit)
            else -> repository.movies.recentAllLimit(safeLimit)
        }
        // Filtering happens after the limit is applied, so fewer than safeLimit items can come
        // back.
        return entities.asSequence()
            .filterNot { MediaCatalogFilter.shouldSkipTitle(it.name) }
            .map { with(repository) { it.toMovieLibraryItem() } }
            .toList()
    }
}
