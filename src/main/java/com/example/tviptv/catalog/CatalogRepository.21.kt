package com.example.tviptv.catalog

import android.content.Context
import android.util.Log
import com.example.tviptv.R
import com.example.tviptv.db.CatalogMetaDao
import com.example.tviptv.db.CatalogMetaEntity
import com.example.tviptv.db.CatalogType
import com.example.tviptv.db.CategoryDao
import com.example.tviptv.db.CategoryEntity
import com.example.tviptv.db.SeriesDao
import com.example.tviptv.db.SeriesEntity
import com.example.tviptv.localization.uiText
import com.example.tviptv.provider.ContentProviderRepository
import com.example.tviptv.util.MediaCatalogFilter
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CatalogRepository(
    private val context: Context,
    private val provider: ContentProviderRepository,
    private val cats: CategoryDao,
    private val series: SeriesDao,
    private val meta: CatalogMetaDao
) {
    /**
     * One mutex per import scope key, so imports of the same scope run one at a time while
     * different scopes can run concurrently.
     */
    private val importScopeLocks = ConcurrentHashMap<String, Mutex>()

    private suspend fun importAllSeriesFromProviderJson(
        categories: List<CategoryEntity>,
        allowedCategoryIds: Set<Long>,
        categoryNamesById: Map<Long, String>,
        forceClearExisting: Boolean,
        now: Long,
        onProgress: ((Int, Int, Int) -> Unit)?
    ): LocalCatalogBuildResult? {
        val source = provider.seriesAll()
        if (source.isEmpty()) return null
        val sourceSupportsCategories = source.any { it.categoryId?.trim()?.toLongOrNull() != null }
        if (!sourceSupportsCategories) return null

        // The full series import does not restrict items to the allowed category ids.
        val restrictToAllowedIds = false
        // A forced clear of an empty table has no metadata to preserve, so the lookup is skipped.
        val existingSeries = if (forceClearExisting && series.countAll() <= 0) {
            emptyMap()
        } else {
            series.listAllForSync().associateBy { it.seriesId }
        }
        val categoriesById = categories.associateBy { it.categoryId }.toMutableMap()
        val imported = ArrayList<SeriesEntity>(source.size.coerceAtMost(20_000))
        source.forEach { item ->
            val categoryId = item.categoryId?.trim()?.toLongOrNull()?.takeIf { it > 0L } ?: return@forEach
            if (restrictToAllowedIds && categoryId !in allowedCategoryIds) return@forEach
            val categoryName = categoryNamesById[categoryId] ?: categoriesById[categoryId]?.name
                ?: uiText(context, R.string.runtime_series_value, categoryId)
            if (categoryId !in categoriesById) {
                categoriesById[categoryId] = CategoryEntity(CatalogType.SERIES, categoryId, categoryName, now)
            }
            val entity = item.toSeriesEntity(categoryId, now, categoryName) ?: return@forEach
            // Keeps metadata from the stored row with the same seriesId, if one exists.
            imported += entity.withPreservedMetadata(existingSeries[entity.seriesId])
        }
        // This return comes before any write, so a source with no usable items never clears
        // existing series.
        if (imported.isEmpty()) return null

        // Skipped categories get no category row, but their series are still written.
        val visibleCategories = categoriesById.values.filterNot { MediaCatalogFilter.shouldSkipCategory(it.name) }.toList()
        if (visibleCategories.isNotEmpty()) cats.upsertAll(visibleCategories)
        // Clearing runs only after the new rows are built in memory, keeping the empty window as
        // short as possible.
        if (forceClearExisting) series.clearAll()
        // Writes in batches of 1,200 rows; 3,000 items make three calls of 1,200, 1,200 and 600.
        imported.chunked(1_200).forEach { chunk -> series.upsertAll(chunk) }
        val discoveredCategoryIds = imported.asSequence().map { it.categoryId }.distinct().toList()
        if (forceClearExisting && discoveredCategoryIds.isNotEmpty()) {
            series.clearExceptCategories(discoveredCategoryIds)
        }
        discoveredCategoryIds.forEach { categoryId ->
            meta.put(CatalogMetaEntity(catKey(CatalogType.SERIES, categoryId), now.toString()))
        }
        onProgress?.invoke(discoveredCategoryIds.size, discoveredCategoryIds.size, imported.size)
        Log.i(
            "CatalogRepository",
            "Imported full provider Series JSON categories=${discoveredCategoryIds.size} items=${imported.size}"
        )
        return LocalCatalogBuildResult(CatalogType.SERIES, discoveredCategoryIds.size, imported.size, 0)
    }

    suspend fun importMovieCategoryLocal(
        cat: CategoryEntity,
        now: Long,
        clearBefore: Boolean
    ): Int {
        val scopeLock = importScopeLocks.getOrPut("movies:${cat.categoryId}") { Mutex() }
        return scopeLock.withLock {
            try {
                val importedCount = importMovieCategoryLocalLocked(cat, now, clearBefore)
                // Staging is cleared inside the lock on success and failure alike; errors are
                // rethrown.
                clearStaging("movies:${cat.categoryId}")
                importedCount
            } catch (error: Throwable) {
                clearStagingAfterFailure("movies:${cat.categoryId}", error)
                throw error
            }
        }
    }
}
