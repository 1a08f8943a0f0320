/*
 * Stores cloud catalog titles grouped by media type and rail key, and serves each rail newest year
 * first, then by title ignoring case. updatedAt acts as a sync stamp: after rows are upserted with
 * one stamp, deleteMediaTypeNotUpdatedAt drops every other row of that media type.
 */
package com.example.tviptv.db

import androidx.paging.PagingSource
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CloudCatalogTitleDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<CloudCatalogTitleEntity>)

    /**
     * Caps the result at limit rows; listRailAll and railPaging use the same order with no cap,
     * and railPaging loads it in pages.
     */
    @Query("SELECT * FROM cloud_catalog_titles WHERE mediaType = :mediaType AND railKey = :railKey ORDER BY year DESC, title COLLATE NOCASE ASC LIMIT :limit")
    suspend fun listRail(mediaType: String, railKey: String, limit: Int): List<CloudCatalogTitleEntity>

    @Query("SELECT * FROM cloud_catalog_titles WHERE mediaType = :mediaType AND railKey = :railKey ORDER BY year DESC, title COLLATE NOCASE ASC")
    suspend fun listRailAll(mediaType: String, railKey: String): List<CloudCatalogTitleEntity>

    @Query("SELECT * FROM cloud_catalog_titles WHERE mediaType = :mediaType AND railKey = :railKey ORDER BY year DESC, title COLLATE NOCASE ASC")
    fun railPaging(mediaType: String, railKey: String): PagingSource<Int, CloudCatalogTitleEntity>

    @Query("SELECT COUNT(*) FROM cloud_catalog_titles WHERE mediaType = :mediaType AND railKey = :railKey")
    suspend fun countRail(mediaType: String, railKey: String): Int

    @Query("SELECT COUNT(*) FROM cloud_catalog_titles")
    suspend fun countAll(): Int

    @Query("SELECT COUNT(*) FROM cloud_catalog_titles WHERE mediaType = :mediaType")
    suspend fun countMediaType(mediaType: String): Int

    /**
     * Counts only rows whose updatedAt equals the stamp exactly.
     */
    @Query("SELECT COUNT(*) FROM cloud_catalog_titles WHERE mediaType = :mediaType AND updatedAt = :syncStamp")
    suspend fun countMediaTypeUpdatedAt(mediaType: String, syncStamp: Long): Int

    @Query("DELETE FROM cloud_catalog_titles WHERE mediaType = :mediaType AND updatedAt != :syncStamp")
    suspend fun deleteMediaTypeNotUpdatedAt(mediaType: String, syncStamp: Long)

    @Query("DELETE FROM cloud_catalog_titles WHERE mediaType = :mediaType AND railKey = :railKey")
    suspend fun clearRail(mediaType: String, railKey: String)

    /**
     * Keeps the first keepLimit rows of one rail by position and deletes the rest.
     */
    @Query("DELETE FROM cloud_catalog_titles WHERE mediaType = :mediaType AND railKey = :railKey AND cloudId NOT IN (SELECT cloudId FROM cloud_catalog_titles WHERE mediaType = :mediaType AND railKey = :railKey ORDER BY position ASC LIMIT :keepLimit)")
    suspend fun pruneRailBeyond(mediaType: String, railKey: String, keepLimit: Int)
}
