/*
 * Feeds paged movie results for the fragment's query, sorted A to Z, into the grid adapter.
 */
package com.example.tviptv.ui.screens

import androidx.paging.PagingData
import com.example.tviptv.catalog.CatalogRepository
import com.example.tviptv.catalog.SortMode
import com.example.tviptv.library.LibraryItem
import kotlinx.coroutines.flow.collectLatest

internal class SearchResultsCollector(private val catalog: CatalogRepository, private val fragment: MoviesHubFragment) {
	/**
	 * The query is read once per call, and collectLatest drops a pending submit when newer paging
	 * data arrives.
	 */
	suspend fun collect() = catalog.moviesAllPager(fragment.query, SortMode.AZ).collectLatest { data: PagingData<LibraryItem> ->
		fragment.gridAdapter.submitData(data)
	}
}
