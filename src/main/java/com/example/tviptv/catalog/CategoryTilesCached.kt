package com.example.tviptv.catalog

import com.example.tviptv.db.CatalogType
import com.example.tviptv.library.LibraryItem

/** Builds the category tiles from the local cache only, without loading categories first. */
suspend fun CatalogRepository.loadCategoryTilesCached(type: CatalogType, limit: Int): List<LibraryItem> {
    // Same type check as categoryTiles, but this never triggers a category load.
    if (type != CatalogType.MOVIE && type != CatalogType.SERIES) return emptyList()
    return categoryTilesFromLocalCache(type, limit)
}
