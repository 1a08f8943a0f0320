/*
 * Reports whether a discovery rail exists, first mapping any media type other than "series" to
 * "movie".
 */
package com.example.tviptv.catalog

suspend fun CatalogRepository.hasDiscoveryRailNormalizedType(
    mediaType: String,
    railKey: String
): Boolean {
    val storedType = when (mediaType) {
        "series" -> "series"
        else -> "movie"
    }
    return discoveryRails.countRail(storedType, railKey) > 0
}
