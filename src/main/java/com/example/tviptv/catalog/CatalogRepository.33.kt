package com.example.tviptv.catalog

import com.example.tviptv.db.CatalogType
import com.example.tviptv.db.MovieEntity
import com.example.tviptv.db.SeriesEntity
import com.example.tviptv.util.MediaCatalogFilter
import com.example.tviptv.util.MediaTitleNormalizer

class CatalogRepository {

    companion object

    private data class CloudMediaSnapshotResult(
        val mediaType: String,
        val complete: Boolean,
        val imported: Int,
        val total: Int,
        val version: String
    )

    data class LocalCatalogBuildResult(
        val type: CatalogType,
        val categories: Int = 0,
        val items: Int = 0,
        val failedCategories: Int = 0
    )

    // Splits camel-cased words apart and collapses whitespace before the title is used for lookups.
    private fun metadataLookupTitle(value: String): String {
        /**
         * Falls back to the raw value when the normalizer yields a blank title. "HomeAlone"
         * becomes "Home Alone" and "XMLParser" becomes "XML Parser".
         */
        val cleaned = MediaTitleNormalizer.parse(value).cleanTitle.ifBlank { value }
            .replace(Regex("(?<=[a-z0-9])(?=[A-Z])"), " ")
            .replace(Regex("(?<=[A-Z])(?=[A-Z][a-z])"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
        if (MediaTitleNormalizer.isBadDisplayTitle(cleaned) ||
            MediaCatalogFilter.shouldSkipTitle(cleaned)
        ) {
            // An empty string means the title should not be used for lookups; metadataDisplayTitle
            // turns it into null.
            return ""
        }
        return cleaned
    }

    private fun metadataDisplayTitle(value: String): String? {
        return metadataLookupTitle(value).ifBlank { null }
    }

    /**
     * These keys embed the enum name, so renaming a CatalogType constant changes every key built
     * here.
     */
    private fun localCatalogKey(type: CatalogType): String = "local_catalog:${type.name}:last"

    private fun catKey(type: CatalogType, categoryId: Long): String = "cat_refresh:${type.name}:$categoryId"

    private fun categoryRefreshKey(type: CatalogType): String = "category_refresh:${type.name}"

    // Cached rows are only replaced when the incoming set is non-empty and at least half the cached size.
    private fun canReplaceCachedRows(
        cachedCount: Int,
        incomingCount: Int
    ): Boolean {
        if (incomingCount <= 0) return false
        if (cachedCount <= 0) return true
        // Longs keep the doubling from overflowing Int. With 100 cached rows, 50 incoming rows are
        // accepted but 49 are rejected.
        return incomingCount.toLong() * 2L >= cachedCount.toLong()
    }

    private data class MovieDiscoveryIndex(
        val byTmdb: Map<Long, MovieEntity>,
        val byTitleYear: Map<String, MovieEntity>,
        val byTitle: Map<String, MovieEntity>
    )

    private data class SeriesDiscoveryIndex(
        val byTmdb: Map<Long, SeriesEntity>,
        val byTitleYear: Map<String, SeriesEntity>,
        val byTitle: Map<String, SeriesEntity>
    )
}
