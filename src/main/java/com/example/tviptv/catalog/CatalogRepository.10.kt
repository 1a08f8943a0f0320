package com.example.tviptv.catalog

import android.content.Context
import com.example.tviptv.cloud.CloudRailRepository
import com.example.tviptv.db.CatalogDatabase as AppDatabase
import com.example.tviptv.db.CatalogType
import com.example.tviptv.db.MovieDao
import com.example.tviptv.db.SeriesDao
import com.example.tviptv.db.SeriesEntity
import com.example.tviptv.library.ContentType
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.tmdb.TmdbResult
import com.example.tviptv.util.DisplayTextUtil
import com.example.tviptv.util.MediaCatalogFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CatalogRepository private constructor(context: Context) {

    private val movies: MovieDao = AppDatabase.get(context).movieDao()
    private val series: SeriesDao = AppDatabase.get(context).seriesDao()
    private val cloudPreloadMutex = Mutex()

    /**
     * A non-blank trimmed provider title wins; otherwise the name is combined with the year. A
     * missing addedAt is stamped with the current time on each call.
     */
    private fun SeriesEntity.toSeriesProviderVariantItem(): LibraryItem = LibraryItem(
        id = "SERIES:$seriesId",
        type = ContentType.SERIES,
        providerId = seriesId,
        title = providerTitle?.trim()?.takeIf { it.isNotBlank() }
            ?: DisplayTextUtil.titleWithYear(name, year),
        posterUrl = posterUrl,
        tmdbId = tmdbId?.toInt(),
        year = year,
        rating = rating,
        overview = overview,
        addedAt = addedAt ?: System.currentTimeMillis(),
        metadataUpdatedAt = metadataUpdatedAt
    )

    /** Полный URL постера TMDB: относительный путь дополняется базой w342, готовый http(s)-URL остаётся как есть. */
    private fun tmdbPosterUrl(path: String?): String? {
        val trimmed = path?.trim().orEmpty()
        if (trimmed.isBlank()) return null
        return if (trimmed.startsWith("http://", ignoreCase = true) ||
            trimmed.startsWith("https://", ignoreCase = true)
        ) {
            trimmed
        } else {
            "https://image.tmdb.org/t/p/w342$trimmed"
        }
    }

    suspend fun resolveMoviesFromTmdb(results: List<TmdbResult>, limit: Int = 24): List<LibraryItem> =
        if (results.isEmpty() || limit <= 0) {
            emptyList()
        } else {
            withContext(Dispatchers.IO) {
                // The LinkedHashMap keeps results in TMDB order and collapses repeats of the same
                // key into one entry.
                val out = LinkedHashMap<Long, LibraryItem>()
                for (result in results) {
                    // The limit is checked before each result, so at most limit distinct items
                    // come back. Skipped media types do not count toward it.
                    if (out.size >= limit) break
                    if (result.mediaType != "movie") continue
                    val tmdbId = result.id
                    val local = movies.byTmdbId(tmdbId.toLong())
                    // A local row whose title the filter rejects does not drop the result. It
                    // falls through to the TMDB-only item below.
                    if (local != null && !MediaCatalogFilter.shouldSkipTitle(local.name)) {
                        val item = local.toMovieLibraryItem()
                        out[item.providerId] = item
                        continue
                    }
                    // A TMDB-only entry uses the negated TMDB id as its providerId and map key, so
                    // TMDB 550 becomes -550. Its year comes from the first four characters of the
                    // release date, so "2019-05-30" gives 2019, and a blank or short date gives
                    // null.
                    out[-tmdbId.toLong()] = LibraryItem(
                        id = "TMDB:MOVIE:$tmdbId",
                        type = ContentType.MOVIE,
                        providerId = -tmdbId.toLong(),
                        title = result.title.orEmpty().ifBlank { result.name.orEmpty() },
                        posterUrl = tmdbPosterUrl(result.posterPath),
                        tmdbId = tmdbId,
                        year = result.releaseDate?.take(4)?.toIntOrNull(),
                        rating = null,
                        overview = result.overview
                    )
                }
                out.values.toList()
            }
        }


    suspend fun resolveSeriesFromTmdb(results: List<TmdbResult>, limit: Int = 24): List<LibraryItem> =
        if (results.isEmpty()) {
            emptyList()
        } else {
            withContext(Dispatchers.IO) {
                val out = LinkedHashMap<Long, LibraryItem>()
                for (result in results) {
                    // A limit of zero or less breaks on the first pass, so the result is empty.
                    if (out.size >= limit) break
                    if (result.mediaType != "tv") continue
                    val tmdbId = result.id
                    val local = series.byTmdbId(tmdbId.toLong())
                    if (local != null && !MediaCatalogFilter.shouldSkipTitle(local.name)) {
                        val item = local.toSeriesLibraryItem()
                        out[item.providerId] = item
                        continue
                    }
                    out[-tmdbId.toLong()] = LibraryItem(
                        id = "TMDB:TV:$tmdbId",
                        type = ContentType.SERIES,
                        providerId = -tmdbId.toLong(),
                        title = result.name.orEmpty().ifBlank { result.title.orEmpty() },
                        posterUrl = tmdbPosterUrl(result.posterPath),
                        tmdbId = tmdbId,
                        year = result.firstAirDate?.take(4)?.toIntOrNull(),
                        rating = null,
                        overview = result.overview
                    )
                }
                out.values.toList()
            }
        }


    /**
     * Empty input returns without a query. Ids with no row are simply absent from the map.
     */
    suspend fun movieLiteByIds(ids: List<Long>): Map<Long, Pair<String, String?>> =
        if (ids.isEmpty()) emptyMap()
        else movies.liteByIds(ids).associate { it.streamId to (it.name to it.posterUrl) }

    suspend fun seriesLiteByIds(ids: List<Long>): Map<Long, Pair<String, String?>> =
        if (ids.isEmpty()) emptyMap()
        else series.liteByIds(ids).associate { it.seriesId to (it.name to it.posterUrl) }

    suspend fun localMovieItemById(streamId: Long): LibraryItem? =
        withContext(Dispatchers.IO) {
            movies.byId(streamId)?.takeIf { !MediaCatalogFilter.shouldSkipTitle(it.name) }?.toMovieLibraryItem()
        }

    suspend fun localSeriesItemById(seriesId: Long): LibraryItem? =
        withContext(Dispatchers.IO) {
            series.byId(seriesId)?.takeIf { !MediaCatalogFilter.shouldSkipTitle(it.name) }?.toSeriesLibraryItem()
        }

    suspend fun countLocalMedia(type: CatalogType): Int =
        withContext(Dispatchers.IO) {
            // Any type other than SERIES counts movies.
            if (type == CatalogType.SERIES) series.count() else movies.count()
        }


    suspend fun ensureNetflixLocalReady(type: CatalogType): Int =
        withContext(Dispatchers.IO) {
            if (type == CatalogType.SERIES) series.count() else movies.count()
        }


    /**
     * Blank rail keys are dropped.
     */
    private fun allowedCloudMovieRailKeys(): List<String> =
        CloudRailRepository.movieRails.map { it.first }.filter { it.isNotBlank() }

    private fun allowedCloudSeriesRailKeys(): List<String> =
        CloudRailRepository.seriesRails.map { it.first }.filter { it.isNotBlank() }

    suspend fun syncDiscoveryRailsIfNeeded(force: Boolean = false): Int =
        preloadFullCloudCatalog(force = force)

    /** Полная выгрузка Cloud; одновременные вызовы сериализуются через [cloudPreloadMutex]. */
    suspend fun preloadFullCloudCatalog(force: Boolean = false): Int =
        cloudPreloadMutex.withLock {
            // A kotlinx Mutex is not reentrant. The locked body must not call
            // preloadFullCloudCatalog again, or it suspends forever.
            preloadFullCloudCatalogLocked(force)
        }
}
