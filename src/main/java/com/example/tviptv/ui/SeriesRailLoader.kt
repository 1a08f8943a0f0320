/*
 * Loads one series rail: it preloads the full cloud catalog, rebuilds the matched discovery rails
 * from it, then fetches the items for railKey, passing 200.
 */
package com.example.tviptv.ui

import com.example.tviptv.catalog.CatalogRepository
import java.util.concurrent.CancellationException

class SeriesRailLoader(
    private val catalog: CatalogRepository,
    private val railKey: String,
    private val activity: SeriesSectionActivity
) {
    suspend fun run() {
        try {
            catalog.preloadFullCloudCatalog(false)
            catalog.rebuildMatchedDiscoveryRailsFromCloudCatalog()
            val items = catalog.cloudSeriesRailItems(railKey, 200)
            // An empty result leaves the activity unchanged; failures and cancellation are
            // swallowed.
            if (items.isNotEmpty()) activity.startSnapshot(items)
        } catch (_: CancellationException) {
        } catch (_: Throwable) {
            // Rail loading failures are ignored.
        }
    }
}
