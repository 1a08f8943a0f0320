/*
 * Adapts a paging stream of series entities into library items for a downstream collector,
 * dropping any title the catalog filter marks to skip.
 */
package com.example.tviptv.catalog

import androidx.paging.PagingData
import androidx.paging.filter
import androidx.paging.map

import com.example.tviptv.db.SeriesEntity
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.util.MediaCatalogFilter

import kotlinx.coroutines.flow.FlowCollector

internal class SeriesAllPagerMapCollector(
    private val downstream: FlowCollector<PagingData<LibraryItem>>,
    private val repository: CatalogRepository,
) : FlowCollector<PagingData<SeriesEntity>> {
    /**
     * The filter runs before the map on each emitted PagingData, so skipped rows are never
     * converted.
     */
    override suspend fun emit(value: PagingData<SeriesEntity>) {
        downstream.emit(
            value
                .filter { !MediaCatalogFilter.shouldSkipTitle(it.name) }
                .map { with(repository) { it.toSeriesLibraryItem() } },
        )
    }
}
