/*
 * Rebuilds the movie rails and resubmits them without restoring focus, but only while no search
 * query is set and the rebuild yields rails.
 */
package com.example.tviptv.ui.screens

import com.example.tviptv.catalog.CatalogRepository

internal suspend fun MoviesHubFragment.observeMatchedRailUpdates(catalog: CatalogRepository) {
    if (query.isNotBlank()) {
        return
    }
    val sections = buildLocalMovieSections(catalog)
    if (sections.isNotEmpty()) {
        submitHomeSections(sections, allowAutoEmptyState = true, restoreFocus = false)
    }
}
