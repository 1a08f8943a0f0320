/*
 * Describes one library entry, matched by key for deduplication and watched lookups. Moshi
 * generates its JSON adapter, and addedAt defaults to the current clock time when the object is
 * constructed.
 */
package com.example.tviptv.library

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LibraryItem(
    val key: String,
    val type: ContentType,
    val id: Long,
    val title: String,
    val posterUrl: String? = null,
    val tmdbId: Int? = null,
    val year: Int? = null,
    val rating: Double? = null,
    val overview: String? = null,
    val addedAt: Long = System.currentTimeMillis(),
    val containerExt: String? = null,
    /** Time the cached metadata was last refreshed; null if unknown. */
    val metadataUpdatedAt: Long? = null,
)
