/*
 * Wraps an upstream series paging flow so that each collection sends its pages through
 * SeriesAllPagerMapCollector.
 */
package com.example.tviptv.catalog

import androidx.paging.PagingData

import com.example.tviptv.db.SeriesEntity
import com.example.tviptv.library.LibraryItem

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SeriesAllPagerMapFlow(
    private val upstream: Flow<PagingData<SeriesEntity>>,
    private val repository: CatalogRepository,
) : Flow<PagingData<LibraryItem>> {
    override suspend fun collect(collector: FlowCollector<PagingData<LibraryItem>>) {
        // Each collect call starts its own upstream collection, with a new collector around the
        // caller's.
        upstream.collect(SeriesAllPagerMapCollector(collector, repository))
    }
}
