package com.example.tviptv.catalog

import com.example.tviptv.cloud.CloudRailItem
import com.example.tviptv.db.CloudCatalogTitleEntity
import com.example.tviptv.db.DiscoveryRailDao
import com.example.tviptv.db.DiscoveryRailEntity
import com.example.tviptv.db.MovieDao
import com.example.tviptv.db.MovieEntity
import com.example.tviptv.db.SeriesDao
import com.example.tviptv.db.SeriesEntity
import com.example.tviptv.util.MediaCatalogFilter
import com.example.tviptv.util.MediaTitleNormalizer

class CatalogRepository(
    private val movies: MovieDao,
    private val series: SeriesDao,
    private val discoveryRails: DiscoveryRailDao,
) {

    private fun CloudRailItem.toCloudCatalogTitleEntity(
        mediaType: String,
        railKey: String,
        position: Int,
        now: Long,
    ): CloudCatalogTitleEntity? {
        // Uses the first candidate that is non-blank after trimming, in this order.
        val displayTitle = title?.trim().orEmpty()
            .ifBlank { originalTitle?.trim().orEmpty() }
            .ifBlank { catalogTitle?.trim().orEmpty() }
            .ifBlank { providerTitle?.trim().orEmpty() }
        if (displayTitle.isBlank()) return null
        val parsed = MediaTitleNormalizer.parse(displayTitle)
        // Falls back to the raw display title when parsing strips everything.
        val canonical = parsed.cleanTitle.ifBlank { displayTitle }
        if (canonical.isBlank() || MediaTitleNormalizer.isBadDisplayTitle(canonical)) return null
        if (MediaCatalogFilter.shouldSkipTitle(canonical)) return null
        val searchKey = MediaTitleNormalizer.normalizedSearchKey(canonical)
        if (searchKey.isBlank()) return null
        // Zero or negative ids count as absent.
        val tmdbId = this.tmdbId?.takeIf { it > 0L }
        val imdbId = this.imdbId?.trim()?.takeIf { it.isNotBlank() }
        // Key prefers TMDB id, then IMDb id. The fallback embeds rail and position, so the same
        // title gets a new key if its position in the rail shifts.
        val itemKey = when {
            tmdbId != null -> "tmdb:$tmdbId"
            imdbId != null -> "imdb:$imdbId"
            else -> "$railKey:$position:${searchKey.hashCode()}"
        }
        return CloudCatalogTitleEntity(
            mediaType = mediaType,
            railKey = railKey,
            itemKey = itemKey,
            position = position,
            canonicalTitle = canonical,
            searchKey = searchKey,
            posterUrl = poster?.trim()?.takeIf { it.isNotBlank() },
            backdropUrl = backdrop?.trim()?.takeIf { it.isNotBlank() },
            overview = overview?.trim()?.takeIf { it.isNotBlank() },
            year = year ?: parsed.year,
            rating = rating?.takeIf { it > 0.0 },
            tmdbId = tmdbId,
            imdbId = imdbId,
            updatedAt = now,
        )
    }

    private suspend fun buildMovieDiscoveryIndex(): MovieDiscoveryIndex {
        val byName = movies.listAllForSync().filterNot { MediaCatalogFilter.shouldSkipTitle(it.name) }
        // toMap keeps the last movie for a repeated tmdbId, whereas the title maps below keep the
        // first.
        val byTmdb = byName.mapNotNull { movie -> movie.tmdbId?.takeIf { it > 0L }?.let { it to movie } }
            .toMap()
        val byTitleYear = LinkedHashMap<String, MovieEntity>()
        val byTitle = LinkedHashMap<String, MovieEntity>()
        for (movie in byName) {
            val key = matchTitleKey(movie.name)
            if (key.isBlank()) continue
            // The first movie in listAllForSync order wins a shared title key.
            byTitle.putIfAbsent(key, movie)
            // Only plausible release years are indexed.
            val year = movie.year
            if (year != null && year in 1900..2100) {
                // Year-qualified key such as "$key#1999", kept separate from the title-only map.
                byTitleYear.putIfAbsent("$key#$year", movie)
            }
        }
        return MovieDiscoveryIndex(byTmdb, byTitleYear, byTitle)
    }

    private suspend fun buildSeriesDiscoveryIndex(): SeriesDiscoveryIndex {
        val byName = series.listAllForSync().filterNot { MediaCatalogFilter.shouldSkipTitle(it.name) }
        val byTmdb = byName.mapNotNull { item -> item.tmdbId?.takeIf { it > 0L }?.let { it to item } }
            .toMap()
        val byTitleYear = LinkedHashMap<String, SeriesEntity>()
        val byTitle = LinkedHashMap<String, SeriesEntity>()
        for (item in byName) {
            val key = matchTitleKey(item.name)
            if (key.isBlank()) continue
            byTitle.putIfAbsent(key, item)
            // Only plausible release years are indexed.
            val year = item.year
            if (year != null && year in 1900..2100) {
                byTitleYear.putIfAbsent("$key#$year", item)
            }
        }
        return SeriesDiscoveryIndex(byTmdb, byTitleYear, byTitle)
    }

    private suspend fun syncMovieDiscoveryRail(
        railKey: String,
        items: List<CloudRailItem>,
        index: MovieDiscoveryIndex,
    ): Int {
        // One timestamp is shared by every row written in this sync.
        val now = System.currentTimeMillis()
        val mapped = ArrayList<DiscoveryRailEntity>()
        var position = 0
        for (item in items) {
            val match = matchMovieDiscoveryItem(item, index) ?: continue
            // Positions start at 1 and count only matched items, so skipped items leave no gaps.
            position += 1
            mapped.add(
                DiscoveryRailEntity(
                    mediaType = "movie",
                    railKey = railKey,
                    itemKey = match.streamId,
                    position = position,
                    tmdbId = item.tmdbId?.takeIf { it > 0L },
                    updatedAt = now,
                ),
            )
            applyMovieDiscoveryMetadata(match, item, now)
        }
        // The rail is replaced wholesale: rows absent from this sync disappear. An empty or fully
        // unmatched input leaves the rail empty.
        discoveryRails.clearRail("movie", railKey)
        if (mapped.isNotEmpty()) {
            discoveryRails.upsertAll(mapped)
        }
        // Counts matched entries, not input items.
        return mapped.size
    }
}
