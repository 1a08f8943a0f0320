/*
 * Applies a series side-menu choice by retitling the section, starting its pager and closing the
 * menu.
 */
package com.example.tviptv.ui

import androidx.lifecycle.lifecycleScope
import com.example.tviptv.AppPrefs
import com.example.tviptv.catalog.CatalogRepository
import com.example.tviptv.catalog.SortMode
import com.example.tviptv.db.CatalogType
import com.example.tviptv.ui.screens.LeftPaneItem
import kotlinx.coroutines.launch

internal suspend fun seriesMenuSelection(item: LeftPaneItem, activity: SeriesSectionActivity, catalog: CatalogRepository) {
    // The "all" entry shows every series, newest first, without saving or marking a category.
    if (item.id == "all") {
        activity.binding.tvSectionTitle.text = item.title
        activity.start(catalog.seriesAllPager("", SortMode.RECENT))
        activity.showMenu(false)
        return
    }
    // A non-numeric id returns early, leaving the title and the menu unchanged.
    val categoryId = item.id.toLongOrNull() ?: return
    AppPrefs.setLastSeriesCategory(activity, item.id)
    activity.binding.tvSectionTitle.text = item.title
    catalog.markCategoryUsed(CatalogType.SERIES, categoryId)
    activity.start(catalog.seriesPager(categoryId, "", SortMode.RECENT))
    // Launched separately so that closing the menu does not wait for the category refresh.
    activity.lifecycleScope.launch { SeriesMenuCategoryRefresh(catalog, categoryId, activity).run() }
    activity.showMenu(false)
}
