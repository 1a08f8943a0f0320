/*
 * Refreshes one movie category for the section screen, then reloads the poster grid. The loading
 * toast appears only when the category has no local rows. The steps run in order, so the grid
 * refresh sees whatever the freshness check and metadata warmup stored.
 */
package com.example.tviptv.ui

import com.example.tviptv.R
import com.example.tviptv.catalog.CatalogRepository
import com.example.tviptv.db.CatalogType
import com.example.tviptv.localization.uiText
import com.example.tviptv.sync.SyncScheduler
import com.example.tviptv.ui.screens.PosterAdapter
import com.example.tviptv.ui.util.DeltaToast
import java.util.concurrent.CancellationException

/** @see [MoviesSectionActivity.onCreate] */
internal suspend fun MoviesSectionActivity.loadProvider(
    catalog: CatalogRepository,
    categoryId: Long,
    adapter: PosterAdapter,
) {
    try {
        // A count of zero or less means the grid would stay empty while the load runs.
        if (catalog.categoryLocalCount(CatalogType.MOVIE, categoryId) <= 0) {
            DeltaToast.show(this, uiText(R.string.runtime_loading_this_category_4fe031a6), false)
        }
        catalog.ensureCategoryFresh(CatalogType.MOVIE, categoryId)
        SyncScheduler.runMetadataWarmup(this)
        adapter.refresh()
    } catch (_: CancellationException) {
        // Cancellation ends the load quietly.
    } catch (_: Throwable) {
        // Failures are ignored; the grid keeps what it already shows.
    }
}
