/*
 * Turns a flow of paged movie entities into paged library items. Each emitted page is first
 * filtered by title, then each remaining entity is mapped through the repository.
 */
package com.example.tviptv.catalog

import androidx.paging.PagingData
import androidx.paging.filter
import androidx.paging.map
import com.example.tviptv.db.MovieEntity
import com.example.tviptv.library.LibraryItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.map

class MoviesPagerFlow(
    private val sourceFlow: Flow<PagingData<MovieEntity>>,
    private val repository: CatalogRepository
) : Flow<PagingData<LibraryItem>> {
    override suspend fun collect(collector: FlowCollector<PagingData<LibraryItem>>) {
        // Nothing runs until a collector subscribes, and each collect call collects sourceFlow
        // again from the start.
        sourceFlow.map { pagingData ->
            pagingData
                .filter { MoviesPagerEntityFilter()(it) }
                .map { MoviesPagerItemMapper(repository)(it) }
        }.collect(collector)
    }
}
