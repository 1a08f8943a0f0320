/*
 * Defines the Room table of cloud catalog titles, holding one row per title within each rail of a
 * media type, with its display metadata and optional external ids.
 */
package com.example.tviptv.db

import androidx.room.Entity
import androidx.room.Index

/**
 * The same cloudId can sit in several rails, and the indices back per-rail reads in position or
 * year order and lookups by normalizedTitle.
 */
@Entity(
    tableName = "cloud_catalog_titles",
    primaryKeys = ["mediaType", "railKey", "cloudId"],
    indices = [
        Index(value = ["mediaType", "railKey", "position"]),
        Index(value = ["mediaType", "railKey", "year"]),
        Index(value = ["normalizedTitle"])
    ]
)
data class CloudCatalogTitleEntity(
    val mediaType: String,
    val railKey: String,
    val cloudId: String,
    val position: Int,
    val title: String,
    val normalizedTitle: String,
    val posterUrl: String? = null,
    val backdropUrl: String? = null,
    val overview: String? = null,
    val year: Int? = null,
    val rating: Double? = null,
    val tmdbId: Long? = null,
    val imdbId: String? = null,
    val updatedAt: Long = System.currentTimeMillis()
)
