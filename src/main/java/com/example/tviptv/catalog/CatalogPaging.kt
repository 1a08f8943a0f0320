/*
 * Builds Paging 3 configs where the first load is two pages and at most ten pages are kept, so the
 * defaults give 96 and 480 items.
 */
package com.example.tviptv.catalog

import androidx.paging.PagingConfig

/**
 * Presets de Paging 3 para as listas do catálogo.
 */
object CatalogPaging {
    fun standard(pageSize: Int = 48, prefetchDistance: Int = 18): PagingConfig {
        return PagingConfig(
            pageSize = pageSize,
            prefetchDistance = prefetchDistance,
            enablePlaceholders = false,
            initialLoadSize = pageSize * 2,
            maxSize = pageSize * 10,
        )
    }
}
