package com.example.tviptv.catalog

import android.content.Context
import android.util.Log
import com.example.tviptv.R
import com.example.tviptv.db.CatalogMetaDao
import com.example.tviptv.db.CatalogMetaEntity
import com.example.tviptv.db.CatalogType
import com.example.tviptv.db.CategoryDao
import com.example.tviptv.db.CategoryEntity
import com.example.tviptv.db.MovieDao
import com.example.tviptv.db.MovieEntity
import com.example.tviptv.localization.uiText
import com.example.tviptv.provider.ContentProviderRepository
import com.example.tviptv.util.MediaCatalogFilter

class CatalogRepository(
    private val context: Context,
    private val provider: ContentProviderRepository,
    private val cats: CategoryDao,
    private val movies: MovieDao,
    private val meta: CatalogMetaDao
) {
    private companion object {

        const val TAG = "CatalogRepository"
    }

    data class LocalCatalogBuildResult(
        val type: CatalogType,
        val categoryCount: Int,
        val itemCount: Int,
        val skippedCount: Int
    )

    /**
     * Imports the provider's full VOD stream list in one pass, writing categories,
     * movies and per-category sync timestamps. Returns null when nothing usable came back.
     */
    private suspend fun importAllMoviesFromProviderJson(
        categories: List<CategoryEntity>,
        allowedIds: Set<Long>,
        categoryNames: Map<Long, String>,
        forceClear: Boolean,
        now: Long,
        onProgress: ((Int, Int, Int) -> Unit)?
    ): LocalCatalogBuildResult? {
        val streams = provider.vodStreamsAll()
        if (streams.isEmpty()) return null
        // Bail out unless at least one stream carries a numeric category id.
        if (streams.none { it.categoryId?.trim()?.toLongOrNull() != null }) return null

        // The allowed-id filter is currently disabled.
        val restrictToAllowed = false

        /**
         * When clearing an empty table there is nothing to carry over, so the full listing is
         * skipped. Otherwise existing rows are loaded before any clear so their metadata survives
         * the re-import.
         */
        val existing: Map<Long, MovieEntity> =
            if (forceClear && movies.countAll() <= 0) {
                emptyMap()
            } else {
                movies.listAllForSync().associateBy { it.streamId }
            }

        val categoriesById = LinkedHashMap<Long, CategoryEntity>()
        for (category in categories) {
            categoriesById[category.categoryId] = category
        }

        /**
         * The capacity hint is capped at 20,000, but the list still grows past that.
         */
        val entities = ArrayList<MovieEntity>(streams.size.coerceAtMost(20_000))
        for (item in streams) {
            // Streams whose category id is missing, non-numeric, zero or negative are dropped.
            val categoryId = item.categoryId?.trim()?.toLongOrNull()?.takeIf { it > 0L } ?: continue
            if (restrictToAllowed && categoryId !in allowedIds) continue
            // Name precedence is the caller's map, then the known category, then a localized
            // fallback.
            val categoryName = categoryNames[categoryId]
                ?: categoriesById[categoryId]?.name
                ?: context.uiText(R.string.runtime_movies_value, categoryId)
            // The first stream seen names a new category, and LinkedHashMap keeps provider order.
            if (!categoriesById.containsKey(categoryId)) {
                categoriesById[categoryId] = CategoryEntity(CatalogType.MOVIE, categoryId, categoryName, now)
            }
            val entity = item.toMovieEntity(categoryId, now, categoryName) ?: continue
            entities.add(entity.withPreservedMetadata(existing[entity.streamId]))
        }
        if (entities.isEmpty()) return null

        /**
         * Filtered categories are not stored, but their movies are still written below.
         */
        val keptCategories = categoriesById.values
            .filter { !MediaCatalogFilter.shouldSkipCategory(it.name) }
            .toList()
        if (keptCategories.isNotEmpty()) {
            cats.upsertAll(keptCategories)
        }
        if (forceClear) {
            movies.clearAll()
        }
        /**
         * Writes are batched, so 2,500 entities become three upserts of 1200, 1200 and 100.
         */
        for (chunk in entities.chunked(1200)) {
            movies.upsertAll(chunk)
        }

        val categoryIds = entities.asSequence().map { it.categoryId }.distinct().toList()
        if (forceClear && categoryIds.isNotEmpty()) {
            movies.clearExceptCategories(categoryIds)
        }
        for (categoryId in categoryIds) {
            meta.put(CatalogMetaEntity(catKey(CatalogType.MOVIE, categoryId), now.toString()))
        }

        /**
         * Progress is reported once, with done equal to total.
         */
        onProgress?.invoke(categoryIds.size, categoryIds.size, entities.size)
        Log.i(TAG, "Imported full provider VOD JSON categories=${categoryIds.size} items=${entities.size}")
        return LocalCatalogBuildResult(CatalogType.MOVIE, categoryIds.size, entities.size, 0)
    }
}
