package com.example.tviptv.sync

import com.example.tviptv.catalog.CatalogRepository

/** Syncs one provider category: a forced refresh, or a freshness check otherwise. */
internal class ProviderBackfillCompletedLambda(
    private val forceProviderRows: Boolean,
    private val catalog: CatalogRepository,
    private val key: ProviderCategoryKey,
) {
    suspend operator fun invoke(): Boolean {
        if (forceProviderRows) {
            catalog.refreshCatalogCategoryForSync(key.type, key.categoryId)
        } else {
            catalog.ensureCatalogCategoryFreshForSync(key.type, key.categoryId)
        }
        // Always true when the call returns. A failed sync throws from the repository instead of
        // returning false.
        return true
    }
}
