/*
 * Stores and reads single string values in catalog_meta by key: put replaces any row with the same
 * key, get reads once and returns null when the key is missing, and observe emits again whenever
 * the table changes.
 */
package com.example.tviptv.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CatalogMetaDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(item: CatalogMetaEntity)

    @Query("SELECT value FROM catalog_meta WHERE key = :key LIMIT 1")
    suspend fun get(key: String): String?

    @Query("SELECT value FROM catalog_meta WHERE key = :key LIMIT 1")
    fun observe(key: String): Flow<String?>
}
