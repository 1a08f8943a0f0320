/*
 * Turns each emitted series page snapshot into a LibraryItem snapshot for the wrapped collector.
 * Titles that MediaCatalogFilter.shouldSkipTitle rejects are discarded, and the rest are converted
 * through the repository.
 */
package com.example.tviptv.catalog

import androidx.paging.PagingData
import androidx.paging.filter
import androidx.paging.map
import com.example.tviptv.db.SeriesEntity
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.util.MediaCatalogFilter
import kotlinx.coroutines.flow.FlowCollector

class SeriesPagerCollector(
    private val collector: FlowCollector<PagingData<LibraryItem>>,
    private val repository: CatalogRepository,
) : FlowCollector<PagingData<SeriesEntity>> {
    override suspend fun emit(value: PagingData<SeriesEntity>) {
        // Because the filter runs first, rejected series never reach the conversion.
        collector.emit(
            value
                .filter { series -> !MediaCatalogFilter.shouldSkipTitle(series.name) }
                .map { series -> with(repository) { series.toSeriesLibraryItem() } }
        )
    }
}
