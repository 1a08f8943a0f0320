/*
 * Turns TMDB series results into local series library items in TMDB order, capped at limit,
 * matching each by a full-text search on its name with the title as fallback.
 */
package com.example.tviptv.catalog

import com.example.tviptv.library.ContentType
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.tmdb.TmdbResult
import com.example.tviptv.util.DisplayTextUtil

suspend fun CatalogRepository.resolveSeriesFromTmdb(
    limit: Int,
    results: List<TmdbResult>
): ArrayList<LibraryItem> {
    val out = ArrayList<LibraryItem>(limit)
    for (tmdb in results) {
        if (out.size >= limit) break
        // Series are matched to local entries by full-text search on the name
        val queryTitle = (tmdb.name ?: tmdb.title).orEmpty().trim()
        // Results with no usable name or no local hit are skipped, so fewer than limit items may
        // come back.
        if (queryTitle.isBlank()) continue
        val local = series.findFirstByFts(ftsQuery(queryTitle)) ?: continue
        // Unlike the movie items, no addedAt or container extension is set here.
        out.add(
            LibraryItem(
                key = "SERIES:${local.seriesId}",
                type = ContentType.SERIES,
                id = local.seriesId,
                title = DisplayTextUtil.titleWithYear(local.name, tmdb.inferredYear() ?: local.year),
                posterUrl = local.posterUrl ?: tmdbPosterUrl(tmdb.posterPath),
                year = tmdb.inferredYear() ?: local.year,
                rating = (tmdb.voteAverage ?: 0.0).takeIf { it > 0 } ?: local.rating,
                overview = tmdb.overview?.takeIf { it.isNotBlank() } ?: local.overview
            )
        )
    }
    return out
}
