/*
 * Reads, counts, upserts and clears categories for one catalog type at a time; upsertAll replaces
 * rows that share type and categoryId, and clear removes only that type's rows.
 */
package com.example.tviptv.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CategoryDao {
    @Query("SELECT * FROM categories WHERE type = :type ORDER BY categoryId ASC")
    suspend fun list(type: CatalogType): List<CategoryEntity>

    @Query("SELECT COUNT(*) FROM categories WHERE type = :type")
    suspend fun count(type: CatalogType): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<CategoryEntity>)

    @Query("DELETE FROM categories WHERE type = :type")
    suspend fun clear(type: CatalogType)
}
