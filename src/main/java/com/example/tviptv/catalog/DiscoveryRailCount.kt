/*
 * Counts a curated rail's local members, treating every media type except "series" as movie.
 */
package com.example.tviptv.catalog

/** Local curated-rail member count. */
suspend fun CatalogRepository.discoveryRailCount(mediaType: String, railKey: String): Int {
    val side = if (mediaType == "series") "series" else "movie"
    return discoveryRails.countRail(side, railKey)
}
