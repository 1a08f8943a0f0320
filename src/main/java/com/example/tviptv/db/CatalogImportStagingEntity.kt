package com.example.tviptv.db

import androidx.room.Entity

/**
 * Snapshot ids staged per import scope; the table is written and read with raw SQL, and this
 * entity only keeps its shape in Room's schema.
 */
@Entity(tableName = "import_staging", primaryKeys = ["scope", "id"])
data class CatalogImportStagingEntity(
    val scope: String,
    val id: Long
)
