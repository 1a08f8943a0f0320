package com.example.tviptv.catalog

import com.example.tviptv.cloud.CloudMediaResolveResponse
import com.example.tviptv.db.CatalogMetaDao
import com.example.tviptv.db.CatalogType
import com.example.tviptv.db.MovieDao
import com.example.tviptv.db.SeriesDao
import com.example.tviptv.library.ContentType
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CatalogRepository @Inject constructor(
    private val movies: MovieDao,
    private val series: SeriesDao,
    private val meta: CatalogMetaDao,
) {
    companion object

    suspend fun repairBadLocalCatalogIfNeeded(): Boolean = withContext(Dispatchers.IO) {
        // Cancellation is rethrown so the coroutine still stops; any other failure counts as zero
        // bad titles.
        val badMovies = try { movies.countBadTitles() } catch (e: CancellationException) { throw e } catch (_: Throwable) { 0 }
        val badSeries = try { series.countBadTitles() } catch (e: CancellationException) { throw e } catch (_: Throwable) { 0 }

        // The result only reports whether either DAO has bad titles; nothing is changed here.
        if (badMovies <= 0 && badSeries <= 0) return@withContext false
        true
    }
    suspend fun enrichMissingMetadataFromCloud(
        type: CatalogType,
        maxItems: Int = 120,
        chunkSize: Int = 20,
        onProgress: ((processed: Int, total: Int, updated: Int) -> Unit)? = null,
    ): Int = withContext(Dispatchers.IO) {
        // Caller values are clamped, so maxItems 1000 becomes 500 and chunkSize 2 becomes 5.
        val safeMax = maxItems.coerceIn(1, 500)
        val safeBatch = chunkSize.coerceIn(5, 50)
        // Rows lacking a poster or a positive tmdbId qualify, capped to the first safeMax in DAO
        // order. With 120 rows and batches of 20, that makes six batch calls.
        val missing = when (type) {
            CatalogType.MOVIES -> movies.getAllList()
                .filter { it.posterUrl.isNullOrBlank() || it.tmdbId <= 0L }
                .take(safeMax)
                .map { it.streamId to it.name }
            CatalogType.SERIES -> series.getAllList()
                .filter { it.posterUrl.isNullOrBlank() || it.tmdbId <= 0L }
                .take(safeMax)
                .map { it.seriesId to it.name }
        }

        if (missing.isEmpty()) return@withContext 0

        var processed = 0
        var updated = 0
        missing.chunked(safeBatch).forEach { chunk ->
            val titles = chunk.map { it.second }
            val response = cloud.resolveMediaByTitlesBatch(type = type, titles = titles)

            if (response != null) {
                // Response items are matched to local rows by position only, so the response order
                // must follow the titles sent.
                val lookup = chunk.zip(titles)
                for (index in response.items.indices) {
                    val resolved = response.items[index]
                    // Items beyond the chunk size have no local row and are skipped.
                    val pair = lookup.getOrNull(index) ?: continue
                    val localId = pair.first.first
                    // Progress total is missing.size, but a null or short response leaves that
                    // batch uncounted, so processed can finish below total.
                    val changed = when (type) {
                        CatalogType.MOVIES -> applyMovieResolvedMetadata(localId, resolved)
                        CatalogType.SERIES -> applySeriesResolvedMetadata(localId, resolved)
                    }
                    if (changed) updated++
                    processed++
                    onProgress?.invoke(processed, missing.size, updated)
                }
            }
        }

        updated
    }
    suspend fun finalizeProSetupWarmCache(
        onProgress: ((phase: String, processed: Int, total: Int) -> Unit)? = null,
    ): Int = withContext(Dispatchers.IO) {
        // Only reports completion; no repository work runs here.
        onProgress?.invoke("done", 0, 0)
        0
    }
    suspend fun applyResolvedDetailsToLocalDb(
        type: ContentType,
        localId: Long,
        response: CloudMediaResolveResponse,
    ): Boolean = withContext(Dispatchers.IO) {
        when (type) {
            ContentType.MOVIE -> {
                // An unknown localId writes nothing and returns false.
                val existing = movies.get(localId) ?: return@withContext false
                // Do NOT wipe existing rich metadata if cloud returned empty values.
                val hasAny =
                    (response.tmdbId != null ||
                        !response.overview.isNullOrBlank() ||
                        !response.posterUrl.isNullOrBlank() ||
                        !response.backdropUrl.isNullOrBlank() ||
                        response.rating != null)
                if (!hasAny) return@withContext false

                val updateTime = System.currentTimeMillis()

                val enrichedName = metadataDisplayTitle(response.title ?: existing.name)
                movies.updateMetadata(
                    streamId = localId,
                    enrichedName = enrichedName,
                    posterUrl = response.posterUrl ?: existing.posterUrl,
                    year = response.year ?: existing.year,
                    tmdbId = (response.tmdbId ?: existing.tmdbId).takeIf { it > 0L } ?: 0L,
                    overview = response.overview ?: existing.overview,
                    rating = response.rating ?: existing.rating,
                    backdrop = response.backdropUrl ?: existing.backdropUrl,
                    metadataUpdatedAt = updateTime,
                    updatedAt = updateTime,
                )
            }
            ContentType.SERIES -> {
                val existing = series.get(localId) ?: return@withContext false
                // Seasons count toward the check here, so a response carrying only seasons still
                // updates the row.
                val hasAny =
                    (response.tmdbId != null ||
                        !response.overview.isNullOrBlank() ||
                        !response.posterUrl.isNullOrBlank() ||
                        !response.backdropUrl.isNullOrBlank() ||
                        response.rating != null ||
                        !response.seasons.isNullOrEmpty())
                if (!hasAny) return@withContext false

                val updateTime = System.currentTimeMillis()
                val enrichedName = metadataDisplayTitle(response.title ?: existing.name)
                series.updateMetadata(
                    seriesId = localId,
                    enrichedName = enrichedName,
                    posterUrl = response.posterUrl ?: existing.posterUrl,
                    year = response.year ?: existing.year,
                    tmdbId = (response.tmdbId ?: existing.tmdbId).takeIf { it > 0L } ?: 0L,
                    overview = response.overview ?: existing.overview,
                    rating = response.rating ?: existing.rating,
                    backdrop = response.backdropUrl ?: existing.backdropUrl,
                    metadataUpdatedAt = updateTime,
                    updatedAt = updateTime,
                )
            }
        }
        true
    }

    // Always writes the cleaned values; the result tells whether the item carried any metadata.
    private suspend fun applyMovieResolvedMetadata(
        streamId: Long,
        item: com.example.tviptv.cloud.CloudMediaResolveBatchResult,
    ): Boolean {
        // Backdrop, year and titles do not count toward the result, though they are still written.
        val hasAny = item.tmdbId != null ||
            !item.overview.isNullOrBlank() ||
            !item.poster.isNullOrBlank() ||
            item.rating != null
        val updateTime = System.currentTimeMillis()
        // The first non-blank trimmed title wins: tmdbTitle, then title, then providerTitle. If
        // all are blank, an empty string is passed on.
        val enrichedName = metadataDisplayTitle(item.tmdbTitle?.trim().orEmpty().ifBlank { item.title?.trim().orEmpty() }.ifBlank { item.providerTitle?.trim().orEmpty() })
        movies.updateMetadata(
            streamId = streamId,
            enrichedName = enrichedName,
            posterUrl = item.poster?.trim()?.takeIf { it.isNotBlank() },
            year = item.year?.takeIf { it in 1900..2100 },
            tmdbId = item.tmdbId?.takeIf { it > 0L },
            overview = item.overview?.trim()?.takeIf { it.isNotBlank() },
            rating = item.rating?.takeIf { it > 0.0 },
            backdrop = item.backdrop?.trim()?.takeIf { it.isNotBlank() },
            metadataUpdatedAt = updateTime,
            updatedAt = updateTime,
        )
        return hasAny
    }

    // Always writes the cleaned values; the result tells whether the item carried any metadata.
    private suspend fun applySeriesResolvedMetadata(
        seriesId: Long,
        item: com.example.tviptv.cloud.CloudMediaResolveBatchResult,
    ): Boolean {
        val hasAny = item.tmdbId != null ||
            !item.overview.isNullOrBlank() ||
            !item.poster.isNullOrBlank() ||
            item.rating != null
        val updateTime = System.currentTimeMillis()
        val enrichedName = metadataDisplayTitle(item.tmdbTitle?.trim().orEmpty().ifBlank { item.title?.trim().orEmpty() }.ifBlank { item.providerTitle?.trim().orEmpty() })
        series.updateMetadata(
            seriesId = seriesId,
            enrichedName = enrichedName,
            posterUrl = item.poster?.trim()?.takeIf { it.isNotBlank() },
            year = item.year?.takeIf { it in 1900..2100 },
            tmdbId = item.tmdbId?.takeIf { it > 0L },
            overview = item.overview?.trim()?.takeIf { it.isNotBlank() },
            rating = item.rating?.takeIf { it > 0.0 },
            backdrop = item.backdrop?.trim()?.takeIf { it.isNotBlank() },
            updatedAt = updateTime,
            metadataUpdatedAt = updateTime,
        )
        return hasAny
    }

    /**
     * The stored value is a comma-separated list. For example, "3, 7,x,0,3" yields [3, 7], and a
     * missing key yields an empty list.
     */
    private suspend fun recentCategoryIds(key: String): List<Long> =
        meta.get(key).orEmpty().split(',')
            .mapNotNull { it.trim().toLongOrNull() }
            .filter { it > 0L }
            .distinct()

}
