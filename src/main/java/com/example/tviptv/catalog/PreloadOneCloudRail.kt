/*
 * Stores cloud catalog rows for one rail. When asked, it first clears the rail matching this media
 * type and key. It then upserts the rows in chunks of 200, so 450 rows take three upserts.
 */
package com.example.tviptv.catalog

import com.example.tviptv.db.CloudCatalogTitleEntity

class PreloadOneCloudRail(
    private val replaceExisting: Boolean,
    private val repository: CatalogRepository,
    private val mediaType: String,
    private val railKey: String,
    private val rows: List<CloudCatalogTitleEntity>
) {
    suspend operator fun invoke() {
        if (replaceExisting) {
            repository.cloudTitles.clearRail(mediaType, railKey)
        }
        rows.chunked(200).forEach { chunk -> repository.cloudTitles.upsertAll(chunk) }
    }
}
