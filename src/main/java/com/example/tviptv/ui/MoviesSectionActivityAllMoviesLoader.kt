/*
 * Handles a left-pane movie menu pick: it marks the menu as used, then has the activity load the
 * catalog into the poster adapter.
 */
package com.example.tviptv.ui

import com.example.tviptv.R
import com.example.tviptv.catalog.CatalogRepository
import com.example.tviptv.localization.uiText
import com.example.tviptv.ui.screens.LeftPaneItem
import com.example.tviptv.ui.screens.PosterAdapter

internal class MoviesSectionActivityAllMoviesLoader(private val activity: MoviesSectionActivity, private val item: LeftPaneItem, private val catalog: CatalogRepository, private val baseTitle: String, private val adapter: PosterAdapter) {

        suspend operator fun invoke() {
            activity.menuEverUsed = true
            if (item.id == "all") {
                activity.loadProvider(catalog, activity, baseTitle, adapter, null, uiText(activity, R.string.runtime_all_movies))
            } else {
                // A non-numeric id gives null, the same filter that "all" passes, but the item's
                // own title is kept.
                activity.loadProvider(catalog, activity, baseTitle, adapter, item.id.toLongOrNull(), item.title)
            }

        }
    }
