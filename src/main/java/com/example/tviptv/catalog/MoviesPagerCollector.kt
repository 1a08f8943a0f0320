/*
 * Converts each emitted PagingData of movie entities into PagingData of library items. It applies
 * an entity filter first, then a repository-backed mapper, and passes the result downstream.
 */
package com.example.tviptv.catalog

import androidx.paging.PagingData
import androidx.paging.filter
import androidx.paging.map

import com.example.tviptv.db.MovieEntity
import com.example.tviptv.library.LibraryItem

import kotlinx.coroutines.flow.FlowCollector

class MoviesPagerCollector(
    private val collector: FlowCollector<PagingData<LibraryItem>>,
    private val repository: CatalogRepository,
) : FlowCollector<PagingData<MovieEntity>> {
    override suspend fun emit(value: PagingData<MovieEntity>) {
        collector.emit(
            value
                .filter { MoviesPagerEntityFilter()(it) }
                .map { MoviesPagerItemMapper(repository)(it) }
        )
    }
}
