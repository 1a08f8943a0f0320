/*
 * For movie or series types, loads categories first; every type then returns its local media
 * count.
 */
package com.example.tviptv.catalog

import com.example.tviptv.db.CatalogType

suspend fun CatalogRepository.ensureNetflixLocalReady(type: CatalogType): Int {
    if (type == CatalogType.MOVIE || type == CatalogType.SERIES) {
        ensureCategoriesLoaded(type)
    }
    return countLocalMedia(type)
}
