package com.example.tviptv.catalog

import com.example.tviptv.db.CatalogType
import com.example.tviptv.db.CloudCatalogTitleEntity
import com.example.tviptv.db.LiveChannelEntity
import com.example.tviptv.db.LiveDao
import com.example.tviptv.db.MovieDao
import com.example.tviptv.db.MovieEntity
import com.example.tviptv.db.SeriesDao
import com.example.tviptv.db.SeriesEntity
import com.example.tviptv.library.ContentType
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.util.MediaCatalogFilter
import com.example.tviptv.util.MediaTitleNormalizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CatalogRepository(
    private val movies: MovieDao,
    private val series: SeriesDao,
    private val live: LiveDao,
) {
    /**
     * Tries the TMDB id first, then each normalized title key, then FTS on the raw title. The
     * first hit wins.
     */
    private suspend fun matchMovieCloudTitle(row: CloudCatalogTitleEntity): MovieEntity? {
        val tid = row.tmdbId
        // An id of zero or below counts as absent.
        if (tid != null && tid > 0L) {
            movies.byTmdbId(tid)?.let { return it }
        }
        val norms = listOf(
            row.normalizedTitle,
            MediaTitleNormalizer.normalizedSearchKey(row.title),
            MediaTitleNormalizer.normalizedSearchKeyFromCleanTitle(row.title),
        ).filter { it.isNotBlank() }.toSet()
        for (k in norms) {
            movies.variantsByNormalizedTitle(k, row.year, 1).firstOrNull()?.let { return it }
        }
        val q = ftsQuery(row.title)
        // A blank FTS query skips the search and returns null.
        return if (q.isNotBlank()) movies.findFirstByFts(q) else null
    }

    private suspend fun matchSeriesCloudTitle(row: CloudCatalogTitleEntity): SeriesEntity? {
        val tid = row.tmdbId
        if (tid != null && tid > 0L) {
            series.byTmdbId(tid)?.let { return it }
        }
        val norms = listOf(
            row.normalizedTitle,
            MediaTitleNormalizer.normalizedSearchKey(row.title),
            MediaTitleNormalizer.normalizedSearchKeyFromCleanTitle(row.title),
        ).filter { it.isNotBlank() }.toSet()
        for (k in norms) {
            series.variantsByNormalizedTitle(k, row.year, 1).firstOrNull()?.let { return it }
        }
        val q = ftsQuery(row.title)
        return if (q.isNotBlank()) series.findFirstByFts(q) else null
    }

    private suspend fun applyMovieCloudTitleMetadata(
        existing: MovieEntity,
        row: CloudCatalogTitleEntity,
        now: Long,
    ) {
        // The title is kept only when non-blank and not flagged bad. A year outside 1900..2100
        // falls back to the existing year. A TMDB id or rating of zero or below is sent as null.
        // Both timestamps get the same now.
        movies.updateMetadata(
            streamId = existing.streamId,
            title = row.title.takeIf { it.isNotBlank() && !MediaTitleNormalizer.isBadDisplayTitle(it) },
            poster = row.posterUrl,
            year = row.year?.takeIf { it in 1900..2100 } ?: existing.year,
            tmdbId = row.tmdbId?.takeIf { it > 0L },
            plot = row.overview,
            rating = row.rating?.takeIf { it > 0.0 },
            backdropUrl = row.backdropUrl,
            lastEnrichTs = now,
            lastSeenTs = now,
        )
    }

    private suspend fun applySeriesCloudTitleMetadata(
        existing: SeriesEntity,
        row: CloudCatalogTitleEntity,
        now: Long,
    ) {
        series.updateMetadata(
            seriesId = existing.seriesId,
            title = row.title.takeIf { it.isNotBlank() && !MediaTitleNormalizer.isBadDisplayTitle(it) },
            poster = row.posterUrl,
            year = row.year?.takeIf { it in 1900..2100 } ?: existing.year,
            tmdbId = row.tmdbId?.takeIf { it > 0L },
            plot = row.overview,
            rating = row.rating?.takeIf { it > 0.0 },
            backdropUrl = row.backdropUrl,
            lastEnrichTs = now,
            lastSeenTs = now,
        )
    }

    suspend fun liveChannels(categoryId: Long): List<LibraryItem> {
        suspend fun query(): List<LibraryItem> {
            return live.listByCategory(categoryId)
                .filterNot { MediaCatalogFilter.shouldSkipLiveTitle(it.name) }
                .map { ch ->
                    LibraryItem(
                        id = "LIVE:${ch.streamId}",
                        type = ContentType.LIVE,
                        stableId = ch.streamId,
                        title = ch.name,
                        posterUrl = ch.logoUrl,
                    )
                }
        }
        // An empty category triggers one refresh and one retry. If it is still empty, the empty
        // list is returned.
        var rows = query()
        if (rows.isEmpty()) {
            ensureCategoryFresh(CatalogType.LIVE, categoryId)
            rows = query()
        }
        return rows
    }

    suspend fun liveChannelById(streamId: Long): LibraryItem? {
        ensureCategoryFresh(CatalogType.LIVE, 0L)
        return withContext(Dispatchers.IO) {
            live.byStreamId(streamId)?.let { ch ->
                LibraryItem(
                    id = "LIVE:${ch.streamId}",
                    type = ContentType.LIVE,
                    stableId = ch.streamId,
                    title = ch.name,
                    posterUrl = ch.logoUrl,
                )
            }
        }
    }
    /** Tên + URL logo (một truy vấn). */
    suspend fun liveLiteByIds(ids: List<Long>): Map<Long, Pair<String, String?>> =
        withContext(Dispatchers.IO) {
            // If byIds returns a streamId twice, associate keeps the last row.
            live.byIds(ids).associate { it.streamId to (it.name to it.logoUrl) }
        }

    /**
     * Tìm cục bộ (FTS / LIKE).
     */
    suspend fun searchProviderCatalog(
        type: CatalogType,
        query: String,
        limit: Int = 120,
    ): List<LibraryItem> = withContext(Dispatchers.IO) {
        val q = query.trim()
        // Lowercased, capped at 120 chars, with double quote, percent, underscore and apostrophe
        // removed, so % and _ cannot act as LIKE wildcards. For example, "50%_Off" becomes
        // "50off".
        val raw = q.lowercase().take(120).replace("\"", "").replace("%", "").replace("_", "").replace("'", "")
        val safeLike = raw
        // Input made only of stripped characters or whitespace yields no results without a query.
        if (safeLike.isEmpty()) return@withContext emptyList()

        // The limit is clamped into 30..140, so 10 becomes 30 and 500 becomes 140.
        val cap = limit.coerceIn(30, 140)
        val out = ArrayList<LibraryItem>()
        val seen = HashSet<String>()
        fun add(item: LibraryItem) {
            // Every id is recorded in seen, even once out is full. A title found by both FTS and
            // LIKE therefore appears once, at its FTS position.
            if (seen.add(item.id) && out.size < cap) out.add(item)
        }

        fun movieItem(m: MovieEntity) = LibraryItem(
            id = "MOVIE:${m.streamId}",
            type = ContentType.MOVIE,
            stableId = m.streamId,
            title = m.title,
            posterUrl = m.posterUrl,
        )
        fun seriesItem(s: SeriesEntity) = LibraryItem(
            id = "SERIES:${s.seriesId}",
            type = ContentType.SERIES,
            stableId = s.seriesId,
            title = s.title,
            posterUrl = s.posterUrl,
        )
        fun liveItem(l: LiveChannelEntity) = LibraryItem(
            id = "LIVE:${l.streamId}",
            type = ContentType.LIVE,
            stableId = l.streamId,
            title = l.name,
            posterUrl = l.logoUrl,
        )

        when (type) {
            CatalogType.MOVIE -> {
                val fts = ftsQuery(q)
                if (fts.isNotBlank()) movies.searchByFtsPaged(fts, cap, 0).forEach { add(movieItem(it)) }
                // LIKE only fills the slots FTS left open. FTS is built from the trimmed query,
                // not the stripped one.
                if (out.size < cap) {
                    movies.searchByLikePaged(safeLike, cap - out.size, 0).forEach { add(movieItem(it)) }
                }
            }
            CatalogType.SERIES -> {
                val fts = ftsQuery(q)
                if (fts.isNotBlank()) series.searchByFtsPaged(fts, cap, 0).forEach { add(seriesItem(it)) }
                if (out.size < cap) {
                    series.searchByLikePaged(safeLike, cap - out.size, 0).forEach { add(seriesItem(it)) }
                }
            }
            CatalogType.LIVE -> {
                // Live channels are searched by LIKE only.
                live.searchByLikePaged(safeLike, cap, 0).forEach { add(liveItem(it)) }
            }
        }
        out
    }
}
