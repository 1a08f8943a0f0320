/*
 * Converts each page snapshot of movie entities for a discovery rail. Entries whose names the
 * catalog filter flags are dropped, and the remaining entries become library items through the
 * repository before the result is emitted downstream.
 */
package com.example.tviptv.catalog

import androidx.paging.PagingData
import androidx.paging.filter
import androidx.paging.map

import com.example.tviptv.db.MovieEntity
import com.example.tviptv.library.LibraryItem

import kotlinx.coroutines.flow.FlowCollector

class MoviesDiscoveryRailPagerCollector(
    private val collector: FlowCollector<PagingData<LibraryItem>>,
    private val repository: CatalogRepository,
) : FlowCollector<PagingData<MovieEntity>> {

    override suspend fun emit(value: PagingData<MovieEntity>) {
        // A new filter and a new mapper are built for each emitted PagingData. The filter has no
        // state, and the mapper holds only the repository.
        collector.emit(
            value
                .filter(
                    MoviesDiscoveryRailPagerTitleFilter(
                    )
                )
                .map(
                    MoviesDiscoveryRailPagerItemMapper(
                        repository = repository,
                    )
                )
        )
    }
}
