/*
 * Maps one movie entity to a library item by calling toMovieLibraryItem with the repository as
 * receiver scope. The discovery rail collector applies it to each kept item.
 */
package com.example.tviptv.catalog

import com.example.tviptv.db.MovieEntity
import com.example.tviptv.library.LibraryItem

internal class MoviesDiscoveryRailPagerItemMapper(
    private val repository: CatalogRepository,
) : suspend (MovieEntity) -> LibraryItem {

    override suspend fun invoke(entity: MovieEntity): LibraryItem =
        with(repository) { entity.toMovieLibraryItem() }
}
