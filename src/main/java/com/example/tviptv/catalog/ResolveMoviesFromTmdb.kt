/*
 * Turns a ranked list of TMDB results into local movie library items, keeping TMDB order and
 * stopping at limit. One batched lookup by TMDB id runs first; each result it leaves unmatched
 * tries a full-text title search. TMDB fields override local ones only when present.
 */
package com.example.tviptv.catalog

import com.example.tviptv.db.MovieTmdbMatch
import com.example.tviptv.library.ContentType
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.tmdb.TmdbResult
import com.example.tviptv.util.DisplayTextUtil

suspend fun CatalogRepository.resolveMoviesFromTmdb(
    limit: Int,
    results: List<TmdbResult>
): ArrayList<LibraryItem> {
    val out = ArrayList<LibraryItem>(limit)
    // Local movies already linked to a TMDB id, keyed by that id
    val ids = results.mapNotNull { if (it.id > 0) it.id.toLong() else null }
    // With no positive ids the database lookup is skipped; ids of zero or below are never sent to
    // it.
    val byTmdbId = if (ids.isEmpty()) {
        emptyMap<Long, MovieTmdbMatch>()
    } else {
        // If several returned rows share a TMDB id, associateBy keeps the last one.
        movies.matchByTmdbIds(ids.distinct()).associateBy { it.tmdbId }
    }
    for (tmdb in results) {
        // Checked before any work, so no lookup runs once limit items are collected; with limit 0
        // the result is empty.
        if (out.size >= limit) break
        val matched = byTmdbId[tmdb.id.toLong()]
        if (matched != null) {
            // A TMDB vote average of null or 0.0 counts as missing, so 0.0 falls back to the local
            // rating while 7.4 replaces it.
            out.add(
                LibraryItem(
                    key = "MOVIE:${matched.streamId}",
                    type = ContentType.MOVIE,
                    id = matched.streamId,
                    title = DisplayTextUtil.titleWithYear(
                        matched.name,
                        tmdb.inferredYear() ?: matched.year
                    ),
                    posterUrl = matched.posterUrl ?: tmdbPosterUrl(tmdb.posterPath),
                    year = tmdb.inferredYear() ?: matched.year,
                    rating = (tmdb.voteAverage ?: 0.0).takeIf { it > 0 } ?: matched.rating,
                    overview = tmdb.overview?.takeIf { it.isNotBlank() } ?: matched.overview,
                    addedAt = matched.addedAt ?: System.currentTimeMillis(),
                    containerExt = matched.containerExt
                )
            )
        } else {
            // No id match: fall back to a full-text search on the title
            val queryTitle = (tmdb.title ?: tmdb.name).orEmpty().trim()
            if (queryTitle.isBlank()) continue
            // Only the first full-text hit is used; a result with no hit adds nothing.
            val local = movies.findFirstByFts(ftsQuery(queryTitle)) ?: continue
            out.add(
                LibraryItem(
                    key = "MOVIE:${local.streamId}",
                    type = ContentType.MOVIE,
                    id = local.streamId,
                    title = DisplayTextUtil.titleWithYear(
                        local.name,
                        tmdb.inferredYear() ?: local.year
                    ),
                    posterUrl = local.posterUrl ?: tmdbPosterUrl(tmdb.posterPath),
                    year = tmdb.inferredYear() ?: local.year,
                    rating = (tmdb.voteAverage ?: 0.0).takeIf { it > 0 } ?: local.rating,
                    overview = tmdb.overview?.takeIf { it.isNotBlank() } ?: local.overview,
                    addedAt = local.addedAt ?: System.currentTimeMillis(),
                    containerExt = local.containerExt
                )
            )
        }
    }
    return out
}
