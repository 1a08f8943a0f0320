/*
 * Adapts a movie paging flow into library-item pages for a discovery rail. Each collect call
 * collects the source once and hands every emitted PagingData to the rail collector, which filters
 * and maps it.
 */
package com.example.tviptv.catalog

import androidx.paging.PagingData

import com.example.tviptv.db.MovieEntity
import com.example.tviptv.library.LibraryItem

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MoviesDiscoveryRailPagerFlow(
    private val source: Flow<PagingData<MovieEntity>>,
    private val repository: CatalogRepository,
) : Flow<PagingData<LibraryItem>> {

    override suspend fun collect(collector: FlowCollector<PagingData<LibraryItem>>) {
        source.collect(
            MoviesDiscoveryRailPagerCollector(
                collector = collector,
                repository = repository,
            )
        )
    }
}
