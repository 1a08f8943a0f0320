/*
 * Starts one refresh per catalog type (live, movie, series) at once on the IO dispatcher in the
 * caller's scope, waits for all, and returns their results in that order.
 */
package com.example.tviptv.catalog

import com.example.tviptv.db.CatalogType

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.refreshCategoriesByType(repository: CatalogRepository) =
    listOf(
        CatalogType.LIVE,
        CatalogType.MOVIE,
        CatalogType.SERIES,
    ).map { type ->
        async(Dispatchers.IO) {
            RefreshCategoriesOrFalse(repository, type)()
        }
    }.awaitAll()
