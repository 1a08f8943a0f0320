/*
 * Refreshes one movie or series category under a per-category mutex and returns its local row
 * count, importing only when the checkpoint stored under the category key is older than TTL_48H.
 */
package com.example.tviptv.catalog

import com.example.tviptv.db.CatalogMetaEntity
import com.example.tviptv.db.CatalogType
import com.example.tviptv.db.CategoryEntity
import com.example.tviptv.provider.ProviderLoadPolicy
import com.example.tviptv.util.MediaCatalogFilter

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Re-imports a category's rows unless its checkpoint is still fresh, and returns the
 * category's local row count.
 */
suspend fun CatalogRepository.ensureCatalogCategoryFreshInner(
        categoryId: Long,
        type: CatalogType,
): Int {
    if (categoryId <= 0L || type == CatalogType.LIVE) return 0
    val key = catKey(type, categoryId)
    // One mutex per category key serialises concurrent refreshes of the same category, while
    // different categories proceed in parallel.
    val lock = categoryRefreshLocks.getOrPut(key) { Mutex() }
    lock.withLock {
        val now = System.currentTimeMillis()
        // A missing or unparsable checkpoint becomes 0, so the category counts as stale.
        val lastSuccess = meta.get(key)?.toLongOrNull() ?: 0L
        val localCount = categoryLocalCount(type, categoryId)
        if (ProviderLoadPolicy.isSuccessfulCheckpointFresh(lastSuccess, now, TTL_48H)) {
            return localCount
        }
        val categoryName = categoryName(type, categoryId)
        if (MediaCatalogFilter.shouldSkipCategory(categoryName)) {
            // Stamping the checkpoint keeps a skipped category from being rechecked until it goes
            // stale again.
            meta.put(CatalogMetaEntity(key, now.toString()))
            return localCount
        }
        val category =
                CategoryEntity(type, categoryId, categoryName ?: "")
        when (type) {
            CatalogType.MOVIE -> importMovieCategoryLocal(category, now, true)
            CatalogType.SERIES -> importSeriesCategoryLocal(category, now, true)
            CatalogType.LIVE -> Unit
        }
        return categoryLocalCount(type, categoryId)
    }
}
