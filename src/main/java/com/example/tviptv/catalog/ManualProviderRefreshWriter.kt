/*
 * Writes provider live channel rows to the repository, first clearing all live rows when
 * replaceExisting is set.
 */
package com.example.tviptv.catalog

import com.example.tviptv.db.LiveChannelEntity

class ManualProviderRefreshWriter(
    private val replaceExisting: Boolean,
    private val repository: CatalogRepository,
    private val providerRows: List<LiveChannelEntity>,
) {
    suspend fun run() {
        // Clearing first drops rows absent from providerRows.
        if (replaceExisting) repository.live.clearAll()
        // Write in batches of 1200 rows.
        providerRows
            .chunked(1200)
            .forEach { repository.live.upsertAll(it) }
    }
}
