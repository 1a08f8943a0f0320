/*
 * Room access to the epg_source_state table: rows are looked up by documentId but cleared in bulk
 * by sourceId, and upsert replaces a row on a key conflict.
 */
package com.example.tviptv.epg

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface EpgSourceStateDao {

    @Query("SELECT * FROM epg_source_state")
    suspend fun list(): List<EpgSourceStateEntity>

    @Query("SELECT * FROM epg_source_state WHERE documentId = :documentId LIMIT 1")
    suspend fun get(documentId: String): EpgSourceStateEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: EpgSourceStateEntity)

    @Query("DELETE FROM epg_source_state WHERE sourceId = :sourceId")
    suspend fun clearSource(sourceId: String)
}
