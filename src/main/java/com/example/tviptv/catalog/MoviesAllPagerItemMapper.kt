/*
 * Converts one movie entity into a library item by calling toMovieLibraryItem with the repository
 * as receiver scope, so the conversion can use the repository.
 */
package com.example.tviptv.catalog

import com.example.tviptv.db.MovieEntity
import com.example.tviptv.library.LibraryItem

internal class MoviesAllPagerItemMapper(
    private val repository: CatalogRepository,
) : suspend (MovieEntity) -> LibraryItem {
    override suspend fun invoke(entity: MovieEntity): LibraryItem =
        with(repository) { entity.toMovieLibraryItem() }
}
