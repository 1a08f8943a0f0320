package com.example.tviptv.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * updatedAt defaults to construction time in epoch milliseconds; copy() keeps the previous value
 * unless updatedAt is passed explicitly.
 */
@Entity(tableName = "movies")
data class MovieEntity(
    @PrimaryKey val streamId: Long,
    val categoryId: Long,
    val name: String,
    /** Título original del proveedor; [name] queda listo para representar al usuario. */
    val providerTitle: String? = null,
    /** Título normalizado. */
    val normalizedTitle: String = "",
    val posterUrl: String? = null,
    val tmdbId: Long? = null,
    val addedAt: Long? = null,
    val containerExt: String? = null,
    // Metadata TMDB
    val year: Int? = null,
    val overview: String? = null,
    val rating: Double? = null,
    val backdropUrl: String? = null,
    val metadataUpdatedAt: Long? = null,
    val updatedAt: Long = System.currentTimeMillis()
)
