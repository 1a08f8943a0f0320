/*
 * Refreshes one series category for SeriesSectionActivity: it reads the local item count, brings
 * the category up to date through CatalogRepository, starts metadata warmup, then refreshes the
 * poster adapter. Any throwable, including cancellation, ends run quietly.
 */
package com.example.tviptv.ui

import com.example.tviptv.R
import com.example.tviptv.catalog.CatalogRepository
import com.example.tviptv.db.CatalogType
import com.example.tviptv.localization.uiText
import com.example.tviptv.sync.SyncScheduler
import com.example.tviptv.ui.util.DeltaToast
import java.util.concurrent.CancellationException

class SeriesCategoryRefresh(
    private val catalog: CatalogRepository,
    private val categoryId: Long,
    private val activity: SeriesSectionActivity
) {
    suspend fun run() {
        try {
            val localCount = catalog.categoryLocalCount(CatalogType.SERIES, categoryId)
            // A count of zero or less means nothing is stored yet, so a loading toast is shown;
            // otherwise the refresh runs silently.
            if (localCount <= 0) {
                DeltaToast.show(
                    activity,
                    uiText(activity, R.string.runtime_loading_this_category_4fe031a6),
                    false
                )
            }
            catalog.ensureCategoryFresh(CatalogType.SERIES, categoryId)
            SyncScheduler.runMetadataWarmup(activity)
            // The adapter refreshes last, after the category has been updated.
            activity.posterAdapter.refresh()
        } catch (_: CancellationException) {
        } catch (_: Throwable) {
            // Refresh failures are ignored.
        }
    }
}
