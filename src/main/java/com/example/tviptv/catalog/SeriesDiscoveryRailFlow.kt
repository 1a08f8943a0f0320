/*
 * Lazily adapts a series paging flow into a LibraryItem paging flow; nothing runs until collect,
 * which passes upstream values through SeriesDiscoveryRailCollector.
 */
package com.example.tviptv.catalog

import androidx.paging.PagingData
import com.example.tviptv.db.SeriesEntity
import com.example.tviptv.library.LibraryItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SeriesDiscoveryRailFlow(
    private val upstream: Flow<PagingData<SeriesEntity>>,
    private val repository: CatalogRepository,
) : Flow<PagingData<LibraryItem>> {
    override suspend fun collect(collector: FlowCollector<PagingData<LibraryItem>>) {
        // Each collect starts a separate upstream collection.
        upstream.collect(SeriesDiscoveryRailCollector(collector, repository))
    }
}
