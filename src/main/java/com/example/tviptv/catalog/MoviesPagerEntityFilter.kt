/*
 * Keeps a movie entity for paging unless the catalog filter flags its title to be skipped.
 */
package com.example.tviptv.catalog

import com.example.tviptv.db.MovieEntity
import com.example.tviptv.util.MediaCatalogFilter

class MoviesPagerEntityFilter {
    suspend operator fun invoke(entity: MovieEntity): Boolean {
        return !MediaCatalogFilter.shouldSkipTitle(entity.name)
    }
}
