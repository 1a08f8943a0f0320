package com.example.tviptv.ui

import com.example.tviptv.catalog.CatalogRepository
import com.example.tviptv.ui.screens.PosterAdapter
import java.util.concurrent.CancellationException

/**
 * Warms up the cloud catalog and shows the rail's items when any are found.
 */
internal class MoviesSectionActivityRailLoader(private val catalog: CatalogRepository, private val railKey: String, private val activity: MoviesSectionActivity, private val adapter: PosterAdapter) {

        suspend operator fun invoke() {
            try {
                // No network refresh is forced; this runs before the rail rebuild and lookup.
                catalog.preloadFullCloudCatalog(forceRefresh = false)
                catalog.rebuildMatchedDiscoveryRailsFromCloudCatalog()
                // At most 200 items; an empty result leaves the adapter's current contents
                // unchanged.
                val items = catalog.cloudMovieRailItems(railKey, limit = 200)
                if (items.isNotEmpty()) activity.startSnapshot(activity, adapter, items)
            } catch (_: CancellationException) {
                // Ignore leaving the section while the shelf is warming up.
            } catch (_: Throwable) {
                // Failures here are ignored.
            }

        }
    }
