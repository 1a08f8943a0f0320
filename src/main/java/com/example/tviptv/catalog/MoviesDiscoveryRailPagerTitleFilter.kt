/*
 * Discovery-rail paging predicate: a movie is kept only when the catalog filter does not flag its
 * name.
 */
package com.example.tviptv.catalog

import com.example.tviptv.db.MovieEntity
import com.example.tviptv.util.MediaCatalogFilter

internal class MoviesDiscoveryRailPagerTitleFilter : suspend (MovieEntity) -> Boolean {

    override suspend fun invoke(entity: MovieEntity): Boolean =
        MediaCatalogFilter.shouldSkipTitle(entity.name).not()
}
