package com.example.tviptv.catalog

import com.example.tviptv.db.MovieEntity
import com.example.tviptv.util.MediaCatalogFilter

internal class MoviesPagerTitleFilter : suspend (MovieEntity) -> Boolean {
    /**
     * Keeps an entity only when shouldSkipTitle is false for its name.
     */
    override suspend fun invoke(entity: MovieEntity): Boolean =
        MediaCatalogFilter.shouldSkipTitle(entity.name).not()
}
