/*
 * Searches the provider snapshot for movies, series or live channels and turns the matching rows
 * into LibraryItem values. The movie and series branches share one path: an FTS lookup, then a
 * plain snapshot search if FTS throws, yields null or finds no rows, then a title filter and
 * mapping. The live branch refreshes its search index first and then runs only the plain search.
 */
package com.example.tviptv.catalog

import android.util.Log

import com.example.tviptv.db.CatalogType
import com.example.tviptv.library.ContentType
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.util.MediaCatalogFilter

import java.util.concurrent.CancellationException

/** FTS name search over the provider snapshot, falling back to a plain snapshot search when FTS finds nothing. */
suspend fun CatalogRepository.searchProviderCatalogItems(
    query: String,
    limit: Int,
    type: CatalogType,
): List<LibraryItem> {
    val q = query.trim()
    // The query is trimmed before its length is checked, so " a " returns an empty list.
    if (q.length < 2) return emptyList()
    // The limit is clamped to 1..250, so 0 becomes 1 and 1000 becomes 250.
    val cap = limit.coerceIn(1, 250)
    return when (type) {
        CatalogType.MOVIE -> {
            val rows = runCatching {
                // If ftsQuery produces a blank string, the let is skipped and the null result
                // leads to the plain search.
                ftsQuery(q).takeIf { it.isNotBlank() }?.let { movies.searchProviderSnapshotFts(it, cap) }
            }.onFailure { if (it is CancellationException) throw it }
                .getOrNull().orEmpty().ifEmpty { movies.searchProviderSnapshot(q, cap) }
            // Skipped titles are dropped after the capped query, so fewer than cap items can come
            // back.
            rows.filterNot { MediaCatalogFilter.shouldSkipTitle(it.name) }.map { it.toMovieLibraryItem() }
        }
        CatalogType.SERIES -> {
            val rows = runCatching {
                ftsQuery(q).takeIf { it.isNotBlank() }?.let { series.searchProviderSnapshotFts(it, cap) }
            }.onFailure { if (it is CancellationException) throw it }
                .getOrNull().orEmpty().ifEmpty { series.searchProviderSnapshot(q, cap) }
            rows.filterNot { MediaCatalogFilter.shouldSkipTitle(it.name) }.map { it.toSeriesLibraryItem() }
        }
        CatalogType.LIVE -> {
            // A failed index refresh is only logged and the search still runs, but cancellation is
            // rethrown.
            runCatching { ensureLiveProviderSearchIndex() }.onFailure { e ->
                if (e is CancellationException) throw e
                Log.w("CatalogRepository", "Live provider search index refresh skipped", e)
            }
            live.searchProviderSnapshot(q, cap)
                .filterNot { MediaCatalogFilter.shouldSkipLiveTitle(it.name) }
                .map {
                    LibraryItem(
                        key = "LIVE:${it.streamId}",
                        type = ContentType.LIVE,
                        id = it.streamId,
                        title = it.name,
                        posterUrl = it.logoUrl,
                    )
                }
        }
    }
}
