package com.example.tviptv.catalog

import android.util.Log
import com.example.tviptv.db.CatalogMetaDao
import com.example.tviptv.db.CatalogMetaEntity
import com.example.tviptv.db.CatalogType
import com.example.tviptv.db.CategoryDao
import com.example.tviptv.db.CategoryEntity
import com.example.tviptv.db.MovieEntity
import com.example.tviptv.db.SeriesEntity
import com.example.tviptv.provider.ContentProviderRepository
import com.example.tviptv.util.MediaCatalogFilter
import com.example.tviptv.util.MediaTitleNormalizer
import com.example.tviptv.xtream.Category
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class CatalogRepository(
    private val provider: ContentProviderRepository,
    private val cats: CategoryDao,
    private val meta: CatalogMetaDao,
) {
    private val categoryListRefreshLocks = ConcurrentHashMap<CatalogType, Mutex>()

    /**
     * Merges a fresh provider row with the stored one: incoming values fill only the metadata
     * fields the stored row lacks, and a null existing row returns the incoming row unchanged.
     */
    private fun MovieEntity.withPreservedMetadata(
        existing: MovieEntity?,
    ): MovieEntity {
        if (existing == null) return this
        // Any one of these three counts as enriched metadata, so the stored title is kept only for
        // enriched rows.
        val existingHasTmdb = existing.tmdbId != null || existing.metadataUpdatedAt != null || !existing.overview.isNullOrBlank()
        val incomingPoster = posterUrl?.trim()?.takeIf { it.isNotBlank() }
        val existingPoster = existing.posterUrl?.trim()?.takeIf { it.isNotBlank() }
        
        // Only preserve existing title if it has TMDB metadata AND doesn't look like a bad cleaned title
        val shouldPreserveTitle = existingHasTmdb && !MediaTitleNormalizer.isBadDisplayTitle(existing.name)
        val titleToUse = if (shouldPreserveTitle) existing.name else name
        
        return copy(
            name = titleToUse,
            posterUrl = incomingPoster ?: existingPoster,
            tmdbId = existing.tmdbId ?: tmdbId,
            year = existing.year ?: year,
            overview = existing.overview ?: overview,
            rating = existing.rating ?: rating,
            backdropUrl = existing.backdropUrl ?: backdropUrl,
            metadataUpdatedAt = existing.metadataUpdatedAt ?: metadataUpdatedAt,
        )
    }

    /**
     * Same merge rules as the movie overload.
     */
    private fun SeriesEntity.withPreservedMetadata(
        existing: SeriesEntity?,
    ): SeriesEntity {
        if (existing == null) return this
        val existingHasTmdb = existing.tmdbId != null || existing.metadataUpdatedAt != null || !existing.overview.isNullOrBlank()
        val incomingPoster = posterUrl?.trim()?.takeIf { it.isNotBlank() }
        val existingPoster = existing.posterUrl?.trim()?.takeIf { it.isNotBlank() }
        
        // Only preserve existing title if it has TMDB metadata AND doesn't look like a bad cleaned title
        val shouldPreserveTitle = existingHasTmdb && !MediaTitleNormalizer.isBadDisplayTitle(existing.name)
        val titleToUse = if (shouldPreserveTitle) existing.name else name
        
        return copy(
            name = titleToUse,
            posterUrl = incomingPoster ?: existingPoster,
            tmdbId = existing.tmdbId ?: tmdbId,
            year = existing.year ?: year,
            overview = existing.overview ?: overview,
            rating = existing.rating ?: rating,
            backdropUrl = existing.backdropUrl ?: backdropUrl,
            metadataUpdatedAt = existing.metadataUpdatedAt ?: metadataUpdatedAt,
        )
    }

    /**
     * Refreshes only LIVE categories.
     * Does NOT affect movie/series categories.
     */
    private suspend fun refreshLiveCategoriesOnly(): Result<Unit> = withContext(Dispatchers.IO) {
        // Taken before the fetch, so the stored time marks when the request started.
        val now = System.currentTimeMillis()
        val result = try {
            val liveCats = provider.liveCategories()
                .mapNotNull { it.toEntity(CatalogType.LIVE) }
                .filter { !MediaCatalogFilter.shouldSkipCategory(it.name) }
            
            if (liveCats.isEmpty()) {
                Log.w(LOG_TAG, "refreshLiveCategoriesOnly returned empty; keeping existing cache")
            } else {
                cats.upsertAll(liveCats)
                meta.put(CatalogMetaEntity(META_LAST_LIVE_CATS_REFRESH, now.toString()))
            }
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            Result.failure(t)
        }
        result.onFailure { t ->
            Log.w(LOG_TAG, "refreshLiveCategoriesOnly failed", t)
        }
    }

    suspend fun refreshCategories(): Boolean = withContext(Dispatchers.IO) {
        val refreshed = coroutineScope {
            listOf(
                async { refreshCategories(CatalogType.LIVE) },
                async { refreshCategories(CatalogType.MOVIE) },
                async { refreshCategories(CatalogType.SERIES) },
            ).awaitAll()
        }
        // Errors are swallowed per type and return false, so the shared timestamp moves only when
        // at least one type actually changed.
        val changed = refreshed.any { it }

        if (changed) meta.put(CatalogMetaEntity(META_LAST_CATS_REFRESH, System.currentTimeMillis().toString()))
        changed
    }

    suspend fun refreshCategories(type: CatalogType): Boolean {
        // getOrPut on a ConcurrentHashMap hands every caller the same Mutex per type, so refreshes
        // of one type run one at a time while different types proceed in parallel.
        val lock = categoryListRefreshLocks.getOrPut(type) { Mutex() }
        return lock.withLock {
            refreshCategoriesLocked(type)
        }
    }

    private suspend fun refreshCategoriesLocked(type: CatalogType): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            val remote = when (type) {
                CatalogType.LIVE -> provider.liveCategories()
                CatalogType.MOVIE -> provider.movieCategories()
                CatalogType.SERIES -> provider.seriesCategories()
            }.mapNotNull { it.toEntity(type) }
                .filter { !MediaCatalogFilter.shouldSkipCategory(it.name) }
            // An empty or fully filtered response never clears cached categories and reports no
            // change.
            if (remote.isEmpty()) {
                Log.w(LOG_TAG, "refreshCategories(${type.name}) returned empty; keeping existing cache")
                return@runCatching false
            }
            val current = cats.getAll(type)
            // Favorites are cleared on both sides so a user's favorite flag never counts as a
            // change; list equality is order-sensitive, so a reordered response does count.
            val currentComparable = current.map { it.copy(isFavorite = false) }
            val remoteComparable = remote.map { it.copy(isFavorite = false) }
            if (currentComparable == remoteComparable) return@runCatching false
            // Keeps the stored favorite flag per category, falling back to the remote value for
            // new categories.
            val save = remote.map { it.copy(isFavorite = cats.get(type, it.categoryId)?.isFavorite ?: it.isFavorite) }
            cats.upsertAll(save)
            true
        }.onFailure { t ->
            Log.w(LOG_TAG, "refreshCategories(${type.name}) failed", t)
        }.getOrDefault(false)
    }
    companion object {
        private const val LOG_TAG = "CatalogRepository"
        private const val META_LAST_CATS_REFRESH = "last_cats_refresh"
        private const val META_LAST_LIVE_CATS_REFRESH = "last_live_cats_refresh"
    }
}
