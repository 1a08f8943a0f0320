/*
 * Runs a non-forced discovery rail sync and passes through the repository's nullable integer
 * result.
 */
package com.example.tviptv.ui.screens

import com.example.tviptv.catalog.CatalogRepository

internal suspend fun SeriesFragment.loadHomeSyncDiscovery(
    catalog: CatalogRepository,
): Int? {
    return catalog.syncDiscoveryRailsIfNeeded(force = false)
}
