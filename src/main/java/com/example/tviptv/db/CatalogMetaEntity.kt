package com.example.tviptv.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One key/value row of catalog bookkeeping (refresh stamps, sync flags), stored as text.
 */
@Entity(tableName = "catalog_meta")
data class CatalogMetaEntity(
    @PrimaryKey val key: String,
    val value: String
)
