/*
 * Rebuilds the series rail named by railKey. It deletes the rail's current rows, then writes the
 * entries of out in upserts of at most 200 rows each.
 */
package com.example.tviptv.catalog

import com.example.tviptv.db.DiscoveryRailEntity

internal class RebuildMatchedSeriesRail(
    private val repository: CatalogRepository,
    private val railKey: String,
    private val out: ArrayList<DiscoveryRailEntity>,
) {
    /** Maximum number of rail rows written per upsert. */
    private companion object {
        const val MATCHED_RAIL_UPSERT_CHUNK = 200
    }
    suspend operator fun invoke() {
        // Clearing first means rows that are not in out do not survive the rebuild.
        repository.discoveryRails.clearRail("series", railKey)
        out.chunked(MATCHED_RAIL_UPSERT_CHUNK).forEach { chunk ->
            if (chunk.isNotEmpty()) {
                repository.discoveryRails.upsertAll(chunk)
            }
        }
    }
}
