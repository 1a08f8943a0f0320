/*
 * Upserts the given live-channel rows into the live store in sequential batches of at most 2,000
 * rows.
 */
package com.example.tviptv.catalog

import com.example.tviptv.db.LiveChannelEntity

suspend fun CatalogRepository.ensureLiveProviderSearchIndex(providerRows: List<LiveChannelEntity>) {
    providerRows
        .chunked(2_000)
        .forEach { chunk ->
            live.upsertAll(chunk)
        }
}
