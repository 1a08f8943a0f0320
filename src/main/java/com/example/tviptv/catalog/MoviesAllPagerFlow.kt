/*
 * Exposes a movie paging flow as a library-item paging flow. Each collect call collects the source
 * once, and every PagingData it emits is filtered and mapped by the collector before it reaches
 * the caller.
 */
package com.example.tviptv.catalog

import androidx.paging.PagingData

import com.example.tviptv.db.MovieEntity
import com.example.tviptv.library.LibraryItem

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MoviesAllPagerFlow(
    private val source: Flow<PagingData<MovieEntity>>,
    private val repository: CatalogRepository,
) : Flow<PagingData<LibraryItem>> {
    override suspend fun collect(collector: FlowCollector<PagingData<LibraryItem>>) {
        source.collect(MoviesAllPagerCollector(collector, repository))
    }
}
