/*
 * Fills the movies hub home rails in two passes: stored rails without TMDB rails first, then a
 * full rebuild after a cloud preload capped at 12 seconds. The shared reference keeps the rails
 * last submitted, so the closing check sends an empty list only when neither pass built any.
 */
package com.example.tviptv.ui.screens

import android.util.Log

import com.example.tviptv.catalog.CatalogRepository
import com.example.tviptv.db.CatalogType

import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun MoviesHubFragment.loadHomeSections(
    catalog: CatalogRepository,
    currentSections: Ref.ObjectRef<List<RailSection>>,
) {
    try {
        catalog.ensureCategoriesLoaded(CatalogType.MOVIE)
    } catch (cancelled: CancellationException) {
        // Cancellation ends the load with nothing more submitted; other failures are logged and
        // the stored rails still load.
        return
    } catch (error: Throwable) {
        Log.w("MoviesHubFragment", "Provider category refresh skipped", error)
    }

    // The first build shows stored rails at once, so it leaves out the TMDB rails and their
    // requests; the build after the cloud preload adds them.
    val localSections = buildLocalMovieSections(catalog, withTmdbRails = false)
    if (localSections.isNotEmpty()) {
        currentSections.element = localSections
        submitHomeSections(currentSections.element, allowAutoEmptyState = false)
    }

    try {
        // On timeout this yields null, and the rebuild below uses whatever the catalog holds.
        withTimeoutOrNull(12_000) {
            catalog.preloadFullCloudCatalog(forceRefresh = false)
        }
    } catch (cancelled: CancellationException) {
        return
    } catch (error: Throwable) {
        Log.w("MoviesHubFragment", "Cloud catalog preload skipped", error)
    }

    val cloudSections = buildLocalMovieSections(catalog)
    if (cloudSections.isNotEmpty()) {
        currentSections.element = cloudSections
        submitHomeSections(currentSections.element, allowAutoEmptyState = true)
    }

    if (currentSections.element.isEmpty()) {
        submitHomeSections(currentSections.element, allowAutoEmptyState = true)
    }
}
