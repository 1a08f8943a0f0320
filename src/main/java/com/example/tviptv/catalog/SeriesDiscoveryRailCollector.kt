/*
 * Converts each series paging snapshot into a LibraryItem snapshot for the wrapped collector.
 * Titles that MediaCatalogFilter.shouldSkipTitle flags are dropped, and the rest are converted
 * with the repository in scope.
 */
package com.example.tviptv.catalog

import androidx.paging.PagingData
import androidx.paging.filter
import androidx.paging.map
import com.example.tviptv.db.SeriesEntity
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.util.MediaCatalogFilter
import kotlinx.coroutines.flow.FlowCollector

class SeriesDiscoveryRailCollector(
    private val collector: FlowCollector<PagingData<LibraryItem>>,
    private val repository: CatalogRepository,
) : FlowCollector<PagingData<SeriesEntity>> {
    override suspend fun emit(value: PagingData<SeriesEntity>) {
        // Filtering runs before mapping, so skipped titles are never converted.
        collector.emit(
            value
                .filter { series -> !MediaCatalogFilter.shouldSkipTitle(series.name) }
                .map { series -> with(repository) { series.toSeriesLibraryItem() } }
        )
    }
}
