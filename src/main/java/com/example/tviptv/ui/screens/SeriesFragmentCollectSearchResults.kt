/*
 * Feeds A–Z series results for the fragment's current query into the grid; collectLatest cancels
 * submitting an older pager once a newer one arrives.
 */
package com.example.tviptv.ui.screens

import com.example.tviptv.catalog.CatalogRepository
import com.example.tviptv.catalog.SortMode

import kotlinx.coroutines.flow.collectLatest

internal suspend fun SeriesFragment.collectSearchResults(
    catalog: CatalogRepository,
) {
    catalog.seriesAllPager(query, SortMode.AZ).collectLatest { searchPager ->
        submitSearchResults(searchPager)
    }
}
