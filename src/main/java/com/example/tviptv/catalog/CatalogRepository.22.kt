package com.example.tviptv.catalog

import android.util.Log
import com.example.tviptv.db.CatalogMetaDao
import com.example.tviptv.db.CatalogMetaEntity
import com.example.tviptv.db.CatalogType
import com.example.tviptv.db.CategoryEntity
import com.example.tviptv.db.MovieDao
import com.example.tviptv.provider.ContentProviderRepository
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.ConcurrentHashMap

class CatalogRepository(
    private val provider: ContentProviderRepository,
    private val movies: MovieDao,
    private val meta: CatalogMetaDao
) {
    companion object {
        private const val TAG = "CatalogRepository"
        private const val PAGE = 200
    }

    // One lock per import scope (e.g. "series:<categoryId>") so a category is never imported twice at once.
    private val importScopeLocks = ConcurrentHashMap<String, Mutex>()

    /**
     * Expects the caller to hold the scope lock, as importSeriesCategoryLocal does for its series
     * scope.
     */
    private suspend fun importMovieCategoryLocalLocked(cat: CategoryEntity, now: Long, clearBefore: Boolean): Int {
        val before = movies.countByCategory(cat.categoryId)
        val receivedStats = object {
            var received = 0
            var inserted = 0
            var updated = 0
            var unchanged = 0
        }
        beginStaging("movies:${cat.categoryId}")
        val totalReceived = provider.forEachVodBatch(cat.categoryId.toString(), PAGE) { layouts ->
            val rows = layouts.map { it.toEntity(cat.categoryId, now) }
            for (row in rows) {
                // Rows are classified before the upsert below, since afterwards every row would
                // compare as unchanged.
                val current = movies.getByStreamIdOrNull(row.streamId)
                when {
                    current == null -> receivedStats.inserted++
                    current == row -> receivedStats.unchanged++
                    else -> receivedStats.updated++
                }
            }
            movies.upsert(rows)
            receivedStats.received += rows.size
        }
        // An empty refresh keeps the cached rows but still stamps the category's refresh time.
        if (totalReceived <= 0) {
            Log.w(TAG, "Movie category refresh returned empty cat=${cat.categoryId}; keeping $before cached rows")
            meta.put(CatalogMetaEntity(catKey(CatalogType.MOVIE, cat.categoryId), "$now"))
            return 0
        }
        if (receivedStats.received <= 0) {
            Log.w(TAG, "Movie category refresh had no valid rows cat=${cat.categoryId}; keeping $before cached rows")
            meta.put(CatalogMetaEntity(catKey(CatalogType.MOVIE, cat.categoryId), "$now"))
            return 0
        }
        var removed = 0
        // Rows are deleted only when the caller asked for a clear, the received count is accepted
        // against the cached count, and the snapshot guard allows pruning. Otherwise fetched rows
        // are merged and nothing is removed.
        val replaceAskedForPrune = clearBefore && canReplaceCachedRows(before, receivedStats.received)
        val decision = snapshotDecision("movies", cat.categoryId, receivedStats.received)
        if (replaceAskedForPrune && decision is SnapshotIntegrityGuard.Decision.AllowPrune) {
            // Unchanged rows keep their old timestamp, so only staged-id pruning is safe when any exist.
            removed = if (receivedStats.unchanged != 0) pruneNotStaged("movies", "streamId", cat.categoryId, "movies:${cat.categoryId}") else movies.deleteStaleCategoryRows(cat.categoryId, now)
        } else if (clearBefore) {
            Log.w(TAG, "Movie category refresh looks partial cat=${cat.categoryId} cached=$before received=${receivedStats.received}; merging safely")
        }
        meta.put(CatalogMetaEntity(catKey(CatalogType.MOVIE, cat.categoryId), "$now"))
        Log.i(TAG, "MOVIE category ${cat.categoryId} diff: insert=${receivedStats.inserted} update=${receivedStats.updated} unchanged=${receivedStats.unchanged} removed=$removed received=$totalReceived")
        return receivedStats.received
    }

    suspend fun importSeriesCategoryLocal(cat: CategoryEntity, now: Long, clearBefore: Boolean): Int {
        // getOrPut on a ConcurrentMap keeps a single Mutex per key, even when two callers race to
        // create one.
        val lock = importScopeLocks.getOrPut("series:${cat.categoryId}") { Mutex() }
        return lock.withLock {
            try {
                val imported = importSeriesCategoryLocalLocked(cat, now, clearBefore)
                clearStaging("series:${cat.categoryId}")
                imported
            } catch (e: Throwable) {
                // Staging for the scope is cleared on success and on failure, and the error is
                // rethrown to the caller.
                clearStagingAfterFailure("series:${cat.categoryId}", e)
                throw e
            }
        }
    }

}
