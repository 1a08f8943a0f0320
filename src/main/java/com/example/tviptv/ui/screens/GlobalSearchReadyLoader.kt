/*
 * Suspends while the catalog repository readies global search, always for the movie catalog type.
 */
package com.example.tviptv.ui.screens

import com.example.tviptv.catalog.CatalogRepository
import com.example.tviptv.db.CatalogType

internal class GlobalSearchReadyLoader(private val catalog: CatalogRepository) {
	suspend fun load() = catalog.ensureGlobalSearchReady(CatalogType.MOVIE)
}
