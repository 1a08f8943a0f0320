/*
 * Maps live stream ids to their name and logo, querying in chunks and leaving out channels whose
 * titles are skipped.
 */
package com.example.tviptv.catalog

import com.example.tviptv.db.LiveLite
import com.example.tviptv.util.MediaCatalogFilter

class LiveLiteLookup(
    private val repository: CatalogRepository,
    private val ids: List<Long>,
) {
    suspend fun find(): Map<Long, Pair<String, String?>> {
        if (ids.isEmpty()) return emptyMap()
        val rows = ArrayList<LiveLite>()
        // Query in chunks of 800 ids.
        ids.filter { it > 0 }
            .distinct()
            .chunked(800)
            .forEach { chunk ->
                rows.addAll(repository.live.liteByIds(chunk))
            }
        // Ids of zero or less are never queried, so e.g. [5, 5, 0] yields at most one entry, for
        // 5.
        return rows
            .filter { !MediaCatalogFilter.shouldSkipLiveTitle(it.name) }
            .associate { it.streamId to (it.name to it.logoUrl) }
    }
}
