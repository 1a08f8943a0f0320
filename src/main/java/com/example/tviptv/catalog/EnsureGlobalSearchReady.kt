package com.example.tviptv.catalog

import com.example.tviptv.db.CatalogType

/**
 * Makes sure the categories of a movie or series catalog are loaded, reporting progress
 * as (loaded, total).
 */
suspend fun CatalogRepository.ensureGlobalSearchReadyInner(
    type: CatalogType,
    onProgress: ((loaded: Int, total: Int) -> Unit)?,
) {
    if (type == CatalogType.LIVE) return

    // Progress is reported as a single step, since category loading is one call.
    onProgress?.invoke(0, 1)
    ensureCategoriesLoaded(type)
    onProgress?.invoke(1, 1)
}
