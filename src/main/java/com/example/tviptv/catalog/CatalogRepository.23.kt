package com.example.tviptv.catalog

import android.util.Log
import androidx.room.withTransaction
import com.example.tviptv.db.CatalogDatabase
import com.example.tviptv.db.CatalogMetaDao
import com.example.tviptv.db.CatalogMetaEntity
import com.example.tviptv.db.CatalogType
import com.example.tviptv.db.CategoryEntity
import com.example.tviptv.db.EpisodeDao
import com.example.tviptv.db.EpisodeEntity
import com.example.tviptv.db.SeriesDao
import com.example.tviptv.provider.ContentProviderRepository
import com.example.tviptv.xtream.EpisodeItem
import com.example.tviptv.xtream.SeriesInfoResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CatalogRepository(
    private val provider: ContentProviderRepository,
    private val db: CatalogDatabase,
    private val series: SeriesDao,
    private val episodes: EpisodeDao,
    private val meta: CatalogMetaDao
) {
    /**
     * Imports one series category in batches, staged under a per-category scope. It returns the
     * number of accepted rows, or 0 when nothing usable arrived. In that case cached rows are left
     * in place.
     */
    private suspend fun importSeriesCategoryLocalLocked(
        cat: CategoryEntity,
        now: Long,
        clearBefore: Boolean
    ): Int {
        val beforeCount = series.countByCategory(cat.categoryId)
        var ins = 0
        var upd = 0
        var unchanged = 0
        var received = 0
        val scope = "series:${cat.categoryId}"
        beginStaging(scope)
        val count = provider.forEachSeriesBatch(cat.categoryId.toString(), 200) { batch ->
            val diff = stageSeriesBatch(batch, cat, now)
            ins += diff.inserted
            upd += diff.updated
            unchanged += diff.unchanged
            received += diff.accepted
        }
        // An empty response still stamps the category time in meta, so it counts as refreshed
        // while its cached rows stay untouched.
        if (count <= 0) {
            Log.w("CatalogRepository", "Series category refresh returned empty cat=${cat.categoryId}; keeping $beforeCount cached rows")
            meta.put(CatalogMetaEntity(catKey(CatalogType.SERIES, cat.categoryId), now.toString()))
            return 0
        }
        if (received <= 0) {
            Log.w("CatalogRepository", "Series category refresh had no valid rows cat=${cat.categoryId}; keeping $beforeCount cached rows")
            meta.put(CatalogMetaEntity(catKey(CatalogType.SERIES, cat.categoryId), now.toString()))
            return 0
        }
        // Removal needs both clearBefore and an AllowPrune decision from the integrity guard.
        // Otherwise the batch is only merged and nothing is deleted.
        val canReplace = clearBefore && canReplaceCachedRows(beforeCount, received)
        val decision = snapshotDecision("series", cat.categoryId, received)
        val removed = if (canReplace && decision is SnapshotIntegrityGuard.Decision.AllowPrune) {
            // Unchanged rows keep their old timestamp, so a time-based delete would drop them
            if (unchanged != 0) {
                pruneNotStaged("series", "seriesId", cat.categoryId, scope)
            }
            else {
                series.deleteStaleCategoryRows(cat.categoryId, now)
            }
        } else {
            if (clearBefore) {
                Log.w("CatalogRepository", "Series category refresh looks partial cat=${cat.categoryId} cached=$beforeCount received=$received; merging safely")
            }
            0
        }
        meta.put(CatalogMetaEntity(catKey(CatalogType.SERIES, cat.categoryId), now.toString()))
        Log.i("CatalogRepository", "SERIES category ${cat.categoryId} diff: insert=$ins update=$upd unchanged=$unchanged removed=$removed received=$count")
        return received
    }

    suspend fun seriesInfoCached(seriesId: Long): SeriesInfoResponse? = withContext(Dispatchers.IO) {
        val rows = episodes.bySeries(seriesId)
        // An empty cache gives null, not an empty response.
        if (rows.isEmpty()) return@withContext null
        rows.toSeriesInfo()
    }

    suspend fun persistEpisodes(seriesId: Long, info: SeriesInfoResponse, now: Long) {
        val incoming = buildList {
            info.episodes?.values.orEmpty().forEach { eps ->
                eps.forEach {
                    add(
                        EpisodeEntity(
                            seriesId = seriesId,
                            season = it.season ?: 0,
                            episodeNum = it.episodeNum ?: 0,
                            streamId = it.streamId,
                            title = it.title,
                            containerExt = it.containerExtension,
                            contentHash = CatalogDiffEngine.episodeHash(it.title, it.season ?: 0, it.episodeNum ?: 0, it.containerExtension),
                            updatedEpochMs = now
                        )
                    )
                }
            }
        }
        // An empty episode list returns before any delete, so cached episodes survive.
        if (incoming.isEmpty()) return
        // Rows are keyed by season and episode number. Null values become 0, so several such
        // episodes share one key, and associateBy keeps the last.
        val previous = episodes.bySeries(seriesId).associateBy { it.season to it.episodeNum }
        // Only new or changed rows are written. For example, 10 incoming rows with 8 matching
        // hashes give 2 writes.
        val writes = incoming.filter { row ->
            previous[row.season to row.episodeNum]?.contentHash != row.contentHash
        }
        val incomingKeys = incoming.map { it.season to it.episodeNum }.toHashSet()
        val staleKeys = previous.keys.filter { it !in incomingKeys }
        // Upserts and deletes share one transaction, so a read never sees a half-updated series.
        db.withTransaction {
            if (writes.isNotEmpty()) episodes.upsert(writes)
            staleKeys.forEach { episodes.deleteMissingForSeason(seriesId, it.first, it.second) }
        }
        Log.i("CatalogRepository", "SERIES $seriesId episodes: write=${writes.size} unchanged=${incoming.size - writes.size} removed=${staleKeys.size}")
    }

    private fun List<EpisodeEntity>.toSeriesInfo(): SeriesInfoResponse {
        // Season keys are strings, and episodes are sorted by number within each season.
        val bySeason = groupBy { it.season.toString() }.mapValues { (_, eps) ->
            eps.sortedBy { it.episodeNum }.map {
                EpisodeItem(
                    title = it.title,
                    season = it.season,
                    episodeNum = it.episodeNum,
                    streamId = it.streamId,
                    containerExtension = it.containerExt
                )
            }
        }
        return SeriesInfoResponse(episodes = bySeason)
    }

}
