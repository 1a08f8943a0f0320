/*
 * Exposes a series paging flow as a LibraryItem paging flow by collecting upstream through
 * SeriesPagerCollector whenever this flow is collected.
 */
package com.example.tviptv.catalog

import androidx.paging.PagingData
import com.example.tviptv.db.SeriesEntity
import com.example.tviptv.library.LibraryItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SeriesPagerFlow(
    private val upstream: Flow<PagingData<SeriesEntity>>,
    private val repository: CatalogRepository,
) : Flow<PagingData<LibraryItem>> {
    override suspend fun collect(collector: FlowCollector<PagingData<LibraryItem>>) {
        // Nothing is cached, so every collect re-collects upstream.
        upstream.collect(SeriesPagerCollector(collector, repository))
    }
}
