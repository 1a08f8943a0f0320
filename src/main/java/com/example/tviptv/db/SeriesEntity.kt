/*
 * Room table "series", keyed by seriesId, holds the provider's name and category, a normalized
 * title, and cached TMDB metadata whose last refresh is stored in metadataUpdatedAt.
 */
package com.example.tviptv.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The overview property is stored in the plot column. updatedAt defaults to the object's
 * construction time in epoch milliseconds, not the insert time.
 */
@Entity(tableName = "series")
data class SeriesEntity(
    @PrimaryKey val seriesId: Long,
    val categoryId: Long,
    val name: String,
    // originalna nazwa dostawcy
    val providerTitle: String? = null,
    @ColumnInfo(name = "normalized_title") val normalizedTitle: String = "",
    @ColumnInfo(name = "poster_url") val posterUrl: String? = null,
    @ColumnInfo(name = "tmdb_id") val tmdbId: Long? = null,
    @ColumnInfo(name = "added_at") val addedAt: Long? = null,
    // METADATA CACHE (TMDB)
    val year: Int? = null,
    @ColumnInfo(name = "plot") val overview: String? = null,
    val rating: Double? = null,
    @ColumnInfo(name = "backdrop_url") val backdropUrl: String? = null,
    @ColumnInfo(name = "metadata_updated_at") val metadataUpdatedAt: Long? = null,
    @ColumnInfo(name = "updated_at") val updatedAt: Long = System.currentTimeMillis()
)
