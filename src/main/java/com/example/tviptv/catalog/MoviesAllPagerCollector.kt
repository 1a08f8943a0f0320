/*
 * Turns each emitted page snapshot of movie entities into a snapshot of library items. Movies
 * whose names the catalog filter flags for skipping are dropped, and the rest are converted
 * through the repository.
 */
package com.example.tviptv.catalog

import androidx.paging.PagingData
import androidx.paging.filter
import androidx.paging.map

import com.example.tviptv.db.MovieEntity
import com.example.tviptv.library.LibraryItem

import kotlinx.coroutines.flow.FlowCollector

class MoviesAllPagerCollector(
    private val collector: FlowCollector<PagingData<LibraryItem>>,
    private val repository: CatalogRepository,
) : FlowCollector<PagingData<MovieEntity>> {
    override suspend fun emit(value: PagingData<MovieEntity>) {
        // The filter runs before the map, so flagged titles are never converted into library
        // items.
        collector.emit(
            value
                .filter(MoviesAllPagerTitleFilter())
                .map(MoviesAllPagerItemMapper(repository))
        )
    }
}
