package com.example.tviptv.catalog

import com.example.tviptv.cloud.CloudRailItem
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

    private suspend fun syncSeriesDiscoveryRail(
        railKey: String,
        items: List<CloudRailItem>,
        index: SeriesDiscoveryIndex,
    ): Int {
        // One timestamp is shared by every rail row and metadata update from this sync.
        val now = System.currentTimeMillis()
        val rows = ArrayList<DiscoveryRailEntity>()
        var order = 0
        for (item in items) {
            val match = matchSeriesDiscoveryItem(item, index) ?: continue
            // Only matched items advance the counter, so orderIndex runs 1..n without gaps. Feed
            // A, B (unmatched), C gives A=1, C=2.
            order += 1
            rows += DiscoveryRailEntity(
                mediaType = "series",
                railKey = railKey,
                streamId = match.seriesId,
                orderIndex = order,
                tmdbId = item.tmdbId?.takeIf { it > 0 },
                updatedAt = now,
            )
            // Metadata is written per match inside the loop, before the rail rows are replaced.
            applySeriesDiscoveryMetadata(match, item, now)
        }
        // The rail is cleared even when nothing matched, so an empty or fully unmatched feed
        // leaves the rail empty rather than keeping the old rows.
        discoveryRails.clearRail("series", railKey)
        if (rows.isNotEmpty()) {
            discoveryRails.upsertAll(rows)
        }
        return rows.size
    }

    private suspend fun matchMovieDiscoveryItem(
        item: CloudRailItem,
        index: MovieDiscoveryIndex,
    ): MovieEntity? {
        item.tmdbId?.takeIf { it > 0 }?.let { tmdbId ->
            index.byTmdb[tmdbId]?.let { return it }
        }
        for (title in discoveryTitles(item)) {
            val titLower = matchTitleKey(title)
            if (titLower.isBlank()) continue
            item.year?.takeIf { it in 1900..2100 }?.let { year ->
                index.byTitleYear["$titLower#$year"]?.let { return it }
            }
            index.byTitle[titLower]?.let { return it }
        }
        for (title in discoveryTitles(item)) {
            val query = ftsQuery(title)
            if (query.isBlank()) continue
            movies.findFirstByFts(query)?.let { return it }
        }
        return null
    }

    private suspend fun matchSeriesDiscoveryItem(
        item: CloudRailItem,
        index: SeriesDiscoveryIndex,
    ): SeriesEntity? {
        // Match precedence: a positive tmdbId, then title#year, then title alone, then full-text
        // search.
        item.tmdbId?.takeIf { it > 0 }?.let { tmdbId ->
            index.byTmdb[tmdbId]?.let { return it }
        }
        for (title in discoveryTitles(item)) {
            val titLower = matchTitleKey(title)
            if (titLower.isBlank()) continue
            // A year outside 1900..2100 is ignored, and matching falls through to the title-only
            // key.
            item.year?.takeIf { it in 1900..2100 }?.let { year ->
                index.byTitleYear["$titLower#$year"]?.let { return it }
            }
            index.byTitle[titLower]?.let { return it }
        }
        // Full-text search runs only after every candidate title has missed the in-memory index.
        for (title in discoveryTitles(item)) {
            val query = ftsQuery(title)
            if (query.isBlank()) continue
            series.findFirstByFts(query)?.let { return it }
        }
        return null
    }

    private suspend fun applyMovieDiscoveryMetadata(
        match: MovieEntity,
        item: CloudRailItem,
        now: Long,
    ) {
        val title = discoveryTitle(item)?.takeIf {
            it.isNotBlank() && !MediaTitleNormalizer.isBadDisplayTitle(it)
        }
        movies.updateMetadata(
            streamId = match.streamId,
            title = title,
            poster = item.poster?.trim()?.takeIf { it.isNotBlank() },
            year = item.year?.takeIf { it in 1900..2100 } ?: match.year,
            tmdbId = item.tmdbId?.takeIf { it > 0 },
            description = item.overview?.trim()?.takeIf { it.isNotBlank() },
            rating = item.rating?.takeIf { it > 0.0 },
            backdrop = item.backdrop?.trim()?.takeIf { it.isNotBlank() },
            updatedAt = now,
            cacheUpdatedAt = now,
        )
    }

    private suspend fun applySeriesDiscoveryMetadata(
        match: SeriesEntity,
        item: CloudRailItem,
        now: Long,
    ) {
        // An unusable title is passed as null. The year falls back to the stored value.
        val title = discoveryTitle(item)?.takeIf {
            it.isNotBlank() && !MediaTitleNormalizer.isBadDisplayTitle(it)
        }
        series.updateMetadata(
            seriesId = match.seriesId,
            title = title,
            poster = item.poster?.trim()?.takeIf { it.isNotBlank() },
            year = item.year?.takeIf { it in 1900..2100 } ?: match.year,
            tmdbId = item.tmdbId?.takeIf { it > 0 },
            description = item.overview?.trim()?.takeIf { it.isNotBlank() },
            rating = item.rating?.takeIf { it > 0.0 },
            backdrop = item.backdrop?.trim()?.takeIf { it.isNotBlank() },
            updatedAt = now,
            cacheUpdatedAt = now,
        )
    }

    private fun discoveryTitle(item: CloudRailItem): String? =
        discoveryTitles(item).firstOrNull()

    /**
     * Candidates keep the order title, originalTitle, providerTitle, catalogTitle. toSet drops
     * repeats but keeps the first position, so identical title and originalTitle yield one entry.
     */
    private fun discoveryTitles(item: CloudRailItem): List<String> =
        listOf(item.title, item.originalTitle, item.providerTitle, item.catalogTitle)
            .mapNotNull { raw ->
                val title = raw?.trim().orEmpty()
                if (title.isBlank()) return@mapNotNull null
                // If normalizing strips everything, the trimmed raw title is used instead.
                val cleaned = MediaTitleNormalizer.parse(title).cleanTitle.ifBlank { title }
                cleaned.takeIf {
                    it.isNotBlank() &&
                        !MediaTitleNormalizer.isBadDisplayTitle(it) &&
                        !MediaCatalogFilter.shouldSkipTitle(it)
                }
            }
            .toSet()
            .toList()

}
