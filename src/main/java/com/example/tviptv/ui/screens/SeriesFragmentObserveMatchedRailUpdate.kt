/*
 * Outside an active search, rebuilds the local series rails and swaps in any non-empty result
 * without restoring focus.
 */
package com.example.tviptv.ui.screens

import com.example.tviptv.catalog.CatalogRepository

internal suspend fun SeriesFragment.observeMatchedRailUpdate(
    catalog: CatalogRepository,
) {
    if (query.isNotBlank()) return
    val updated = buildLocalSeriesSections(catalog)
    if (updated.isNotEmpty()) {
        submitHomeSections(updated, showErrors = true, restoreFocus = false)
    }
}
