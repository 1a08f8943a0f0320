package com.example.tviptv.catalog

import com.example.tviptv.db.CatalogType
import com.example.tviptv.library.LibraryItem

/** Makes sure the categories are loaded, then builds the tiles from the local cache. */
suspend fun CatalogRepository.loadCategoryTiles(type: CatalogType, limit: Int): List<LibraryItem> {
    // Only movies and series have category tiles; other types return an empty list without loading
    // anything.
    if (type != CatalogType.MOVIE && type != CatalogType.SERIES) return emptyList()
    ensureCategoriesLoaded(type)
    return categoryTilesFromLocalCache(type, limit)
}
