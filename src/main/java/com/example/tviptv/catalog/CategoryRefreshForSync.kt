/*
 * Refreshes a single movie or series category during a sync and returns how many items are stored
 * for it locally. A Mutex kept in the repository's categoryRefreshLocks map and keyed by the
 * category key runs refreshes of the same category one at a time. Categories the filter rejects
 * only get a timestamp written to meta. All other categories are imported and then counted.
 */
package com.example.tviptv.catalog

import com.example.tviptv.db.CatalogMetaEntity
import com.example.tviptv.db.CatalogType
import com.example.tviptv.db.CategoryEntity
import com.example.tviptv.util.MediaCatalogFilter

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class CategoryRefreshForSync(
    private val categoryId: Long,
    private val type: CatalogType,
    private val repository: CatalogRepository,
) {
    /** Imports one movie or series category under its per-category lock. Returns the local item count. */
    suspend operator fun invoke(): Int {
        // Non-positive ids and live catalogs return 0 before any lock is taken.
        if (categoryId <= 0 || type == CatalogType.LIVE) return 0
        val catKey = repository.catKey(type, categoryId)
        // Later calls with the same catKey reuse the stored Mutex, so two refreshes of one
        // category cannot overlap.
        val lock =
            repository.categoryRefreshLocks.getOrPut(catKey) { Mutex() }
        return lock.withLock {
            val categoryName = repository.categoryName(type, categoryId)
            if (MediaCatalogFilter.shouldSkipCategory(categoryName)) {
                // Stores the current time in milliseconds as text under catKey, then returns 0
                // without importing.
                repository.meta.put(
                    CatalogMetaEntity(catKey, System.currentTimeMillis().toString()),
                )
                return@withLock 0
            }
            // A null category name becomes an empty string here.
            val category =
                CategoryEntity(
                    type = type,
                    categoryId = categoryId,
                    name = categoryName ?: "",
                )
            val now = System.currentTimeMillis()
            when (type) {
                CatalogType.MOVIE -> repository.importMovieCategoryLocal(category, now, true)
                CatalogType.SERIES -> repository.importSeriesCategoryLocal(category, now, true)
                // LIVE already returned at the top, so this branch only completes the when.
                CatalogType.LIVE -> Unit
            }
            // Counted under the lock, so the result reflects the import just finished.
            repository.categoryLocalCount(type, categoryId)
        }
    }
}
