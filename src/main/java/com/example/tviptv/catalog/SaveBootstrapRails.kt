/*
 * Stores one rail's cloud catalog rows, first clearing that media type and rail key when
 * replaceExisting is true, then upserting in chunks.
 */
package com.example.tviptv.catalog

import com.example.tviptv.db.CloudCatalogTitleEntity

suspend fun CatalogRepository.saveBootstrapRails(
    replaceExisting: Boolean,
    mediaType: String,
    railKey: String,
    rows: List<CloudCatalogTitleEntity>
) {
    if (replaceExisting) cloudTitles.clearRail(mediaType, railKey)
    // Upsert in batches of 200 rows
    rows.chunked(200).forEach { chunk -> cloudTitles.upsertAll(chunk) }
}
