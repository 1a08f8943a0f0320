/*
 * Holds one category per catalog type and id; the pair is the primary key, so the same categoryId
 * can repeat across types.
 */
package com.example.tviptv.db

import androidx.room.Entity

@Entity(tableName = "categories", primaryKeys = ["type", "categoryId"])
data class CategoryEntity(
    val type: CatalogType,
    val categoryId: Long,
    val name: String,
    val updatedAt: Long = System.currentTimeMillis()
)
