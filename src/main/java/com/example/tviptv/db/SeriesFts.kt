/*
 * FTS4 full-text index that mirrors the name and year columns of the series table.
 */
package com.example.tviptv.db

import androidx.room.Entity
import androidx.room.Fts4

@Fts4(contentEntity = SeriesEntity::class)
@Entity(tableName = "series_fts")
data class SeriesFts(
    val name: String,
    val year: String? = null
)
