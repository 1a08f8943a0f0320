package com.example.tviptv.catalog

import com.example.tviptv.db.DiscoveryRailDao
import com.example.tviptv.db.MovieDao
import com.example.tviptv.db.MovieEntity
import com.example.tviptv.db.SeriesDao
import com.example.tviptv.db.SeriesEntity
import com.example.tviptv.library.ContentType
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.util.DisplayTextUtil
import com.example.tviptv.util.MediaCatalogFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Each public call switches to Dispatchers.IO, so callers may invoke them from the main thread.
 */
class CatalogRepository(
    private val movies: MovieDao,
    private val series: SeriesDao,
    private val discoveryRails: DiscoveryRailDao
) {
    suspend fun moviesFastRailPreview(railKey: String, limit: Int): List<LibraryItem> = withContext(Dispatchers.IO) {
        // The title filter runs after the limit is applied, so fewer than limit items can come
        // back, and none if every stored row is skipped.
        val stored = discoveryRails.movieRail(railKey, limit)
            .filterNot { MediaCatalogFilter.shouldSkipTitle(it.name) }
            .map { it.toMovieLibraryItem() }
        // An empty result here also covers a stored rail whose rows were all skipped by the
        // filter, so that case falls back too.
        if (stored.isNotEmpty()) {
            return@withContext stored
        }
        // Stored rail is empty: fall back to the local movie catalog.
        return@withContext when (railKey.lowercase()) {
            "trending" -> movies.updatedAllLimit(limit)
            "top_rated", "now_playing", "upcoming" -> movies.newestYearLimit(limit)
            "popular" -> movies.recentAllLimit(limit)
            else -> movies.recentAllLimit(limit)
        }.filterNot { MediaCatalogFilter.shouldSkipTitle(it.name) }.map { it.toMovieLibraryItem() }
    }

    /**
     * Unlike the movie version, limit defaults to 24. Keys are lowercased before matching, and
     * unknown keys get the same query as popular.
     */
    suspend fun seriesFastRailPreview(railKey: String, limit: Int = 24): List<LibraryItem> = withContext(Dispatchers.IO) {
        val stored = discoveryRails.seriesRail(railKey, limit)
            .filterNot { MediaCatalogFilter.shouldSkipTitle(it.name) }
            .map { it.toSeriesLibraryItem() }
        if (stored.isNotEmpty()) {
            return@withContext stored
        }
        // Stored rail is empty: fall back to the local series catalog.
        return@withContext when (railKey.lowercase()) {
            "trending" -> series.updatedAllLimit(limit)
            "on_the_air", "top_rated", "airing_today" -> series.newestYearLimit(limit)
            "popular" -> series.recentAllLimit(limit)
            else -> series.recentAllLimit(limit)
        }.filterNot { MediaCatalogFilter.shouldSkipTitle(it.name) }.map { it.toSeriesLibraryItem() }
    }

    suspend fun moviesRailItemsInstant(
        railKey: String,
        limit: Int = 500
    ): List<LibraryItem> = withContext(Dispatchers.IO) {
        // The loader takes limit before railKey, the reverse of this function's parameters.
        loadMoviesRailItemsInstant(limit, railKey)
    }

    suspend fun seriesRailItemsInstant(
        railKey: String,
        limit: Int = 500
    ): List<LibraryItem> = withContext(Dispatchers.IO) {
        loadSeriesRailItemsInstant(limit, railKey)
    }

    /**
     * Ids carry a MOVIE: prefix so a movie and a series sharing the same numeric id stay distinct.
     * A null addedAt takes the current time, which changes on every call.
     */
    private fun MovieEntity.toMovieLibraryItem(): LibraryItem = LibraryItem(
        id = "MOVIE:$streamId",
        type = ContentType.MOVIE,
        itemKey = streamId,
        title = DisplayTextUtil.titleWithYear(name, year),
        posterUrl = posterUrl,
        tmdbId = tmdbId?.toInt(),
        releaseYear = year,
        ratingFloat = rating,
        overview = overview,
        addedAt = addedAt ?: System.currentTimeMillis()
        ,containerExt = containerExt
        ,updatedAt = metadataUpdatedAt
    )

    private fun SeriesEntity.toSeriesLibraryItem(): LibraryItem = LibraryItem(
        id = "SERIES:$seriesId",
        type = ContentType.SERIES,
        itemKey = seriesId,
        title = DisplayTextUtil.titleWithYear(name, year),
        posterUrl = posterUrl,
        tmdbId = tmdbId?.toInt(),
        releaseYear = year,
        ratingFloat = rating,
        overview = overview,
        addedAt = addedAt ?: System.currentTimeMillis()
        ,updatedAt = metadataUpdatedAt
    )

    // Prefers the provider's own title; falls back to the display title with year when it is missing or blank.
    private fun MovieEntity.toMovieProviderVariantItem(): LibraryItem = LibraryItem(
        id = "MOVIE:$streamId",
        type = ContentType.MOVIE,
        itemKey = streamId,
        title = providerTitle?.trim()?.takeIf { it.isNotBlank() } ?: DisplayTextUtil.titleWithYear(name, year),
        posterUrl = posterUrl,
        tmdbId = tmdbId?.toInt(),
        releaseYear = year,
        ratingFloat = rating,
        overview = overview,
        addedAt = addedAt ?: System.currentTimeMillis()
        ,containerExt = containerExt
        ,updatedAt = metadataUpdatedAt
    )

}
