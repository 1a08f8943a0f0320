/*
 * Returns how many locally stored entries of the given catalog type belong to a category, using
 * the countByCategory of the matching store.
 */
package com.example.tviptv.catalog

import com.example.tviptv.db.CatalogType

/** Local database count only — no network. */
internal suspend fun CatalogRepository.categoryLocalCount(
    type: CatalogType,
    categoryId: Long,
): Int =
    when (type) {
        CatalogType.MOVIE -> movies.countByCategory(categoryId)
        CatalogType.SERIES -> series.countByCategory(categoryId)
        CatalogType.LIVE -> live.countByCategory(categoryId)
    }
