/*
 * Handles a year pick in the left pane: it marks the menu as used, then has the activity load that
 * year into the adapter.
 */
package com.example.tviptv.ui

import com.example.tviptv.catalog.CatalogRepository
import com.example.tviptv.ui.screens.LeftPaneItem
import com.example.tviptv.ui.screens.PosterAdapter

internal class MoviesSectionActivityYearLoader(private val activity: MoviesSectionActivity, private val item: LeftPaneItem, private val baseTitle: String, private val catalog: CatalogRepository, private val adapter: PosterAdapter) {

        suspend operator fun invoke() {
            activity.menuEverUsed = true
            // An id that is not an integer stops here, after the menu has already been marked
            // used.
            val year = item.id.toIntOrNull() ?: return
            activity.loadYear(activity, baseTitle, catalog, adapter, year)
        }
    }
