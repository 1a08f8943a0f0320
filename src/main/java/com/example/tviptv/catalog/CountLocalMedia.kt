package com.example.tviptv.catalog

import com.example.tviptv.db.CatalogType

/** Local row count for the given catalog type. */
suspend fun CatalogRepository.countLocalMedia(type: CatalogType): Int =
    when (type) {
        // The when is exhaustive, so a new CatalogType fails compilation here.
        CatalogType.MOVIE -> movies.countAll()
        CatalogType.SERIES -> series.countAll()
        CatalogType.LIVE -> live.countAll()
    }
