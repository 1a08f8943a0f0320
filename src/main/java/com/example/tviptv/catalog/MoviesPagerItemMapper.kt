/*
 * Converts one movie entity into a library item with the repository's toMovieLibraryItem
 * extension, which needs the repository as receiver.
 */
package com.example.tviptv.catalog

import com.example.tviptv.db.MovieEntity
import com.example.tviptv.library.LibraryItem

class MoviesPagerItemMapper(
    private val repository: CatalogRepository
) {
    suspend operator fun invoke(entity: MovieEntity): LibraryItem {
        return with(repository) { entity.toMovieLibraryItem() }
    }
}
