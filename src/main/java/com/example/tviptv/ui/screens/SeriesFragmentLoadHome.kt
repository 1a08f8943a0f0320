/*
 * Loads the series home rails in stages: it refreshes provider categories, shows cached local
 * rails with errors hidden, then syncs discovery rails and rebuilds and resubmits them with errors
 * shown. currentSections is a caller-held reference that ends up holding the last non-empty rails
 * submitted.
 */
package com.example.tviptv.ui.screens

import android.util.Log

import com.example.tviptv.catalog.CatalogRepository
import com.example.tviptv.db.CatalogType

import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun SeriesFragment.loadHome(
    catalog: CatalogRepository,
    currentSections: Ref.ObjectRef<List<RailSection>>,
) {
    runCatching { catalog.ensureCategoriesLoaded(CatalogType.SERIES) }
        .onFailure {
            // Cancellation ends the whole load at once, while other failures are only logged.
            if (it is CancellationException) return
            Log.w("SeriesFragment", "Provider category refresh skipped", it)
        }

    // Render cached local discovery rails immediately.
    val cloudRails = buildLocalSeriesSections(catalog)
    if (cloudRails.isNotEmpty()) {
        currentSections.element = cloudRails
        submitHomeSections(currentSections.element, showErrors = false)
    }

    runCatching {
        // A sync slower than twelve seconds yields null instead of throwing, so the rails are
        // still rebuilt from whatever is local.
        withTimeoutOrNull(12_000L) {
            loadHomeSyncDiscovery(catalog)
        }
    }.onFailure {
        if (it is CancellationException) return
        Log.w("SeriesFragment", "Cloud catalog preload skipped", it)
    }

    val localizedRails = buildLocalSeriesSections(catalog)
    if (localizedRails.isNotEmpty()) {
        currentSections.element = localizedRails
        submitHomeSections(currentSections.element, showErrors = true)
    }
    // If neither pass produced rails, the empty list is still submitted with errors enabled.
    if (currentSections.element.isEmpty()) {
        submitHomeSections(currentSections.element, showErrors = true)
    }
}
