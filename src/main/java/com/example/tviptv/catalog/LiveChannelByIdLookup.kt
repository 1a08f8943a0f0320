/*
 * Builds a library item for one live channel, or null if the row is missing or its title is
 * skipped.
 */
package com.example.tviptv.catalog

import com.example.tviptv.library.ContentType
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.util.MediaCatalogFilter

class LiveChannelByIdLookup(
    private val repository: CatalogRepository,
    private val streamId: Long,
) {
    suspend fun find(): LibraryItem? {
        val e = repository.live.byId(streamId) ?: return null
        if (MediaCatalogFilter.shouldSkipLiveTitle(e.name)) return null
        // The key is the stream id prefixed with LIVE:, e.g. LIVE:42.
        return LibraryItem("LIVE:${e.streamId}", ContentType.LIVE, e.streamId, e.name, e.logoUrl)
    }
}
