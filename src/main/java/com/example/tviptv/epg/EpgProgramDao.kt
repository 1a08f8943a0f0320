/*
 * Room access to stored programme listings. It covers replacing one document's rows, pruning past
 * programmes, clearing a whole source and reading one channel's programmes in a time window.
 */
package com.example.tviptv.epg

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface EpgProgramDao {
    @Query("DELETE FROM epg_programs WHERE sourceId = :sourceId AND documentId = :documentId")
    suspend fun clearDocument(sourceId: String, documentId: String)

    /**
     * Rows with the same source, channel and start time replace existing ones.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<EpgProgramEntity>)

    @Query("DELETE FROM epg_programs WHERE endMs < :beforeMs")
    suspend fun deleteExpired(beforeMs: Long)

    @Query("DELETE FROM epg_programs WHERE sourceId = :sourceId")
    suspend fun clearSource(sourceId: String)

    /**
     * A programme is returned if it overlaps the window at all. For example, a 10:00–11:00
     * programme appears for a 10:30–12:00 window.
     */
    @Query(
        """
        SELECT * FROM epg_programs
        WHERE sourceId = :sourceId
          AND channelId = :channelId
          AND endMs > :fromMs
          AND startMs < :toMs
        ORDER BY startMs ASC
        LIMIT :limit
        """
    )
    suspend fun listings(
        sourceId: String,
        channelId: String,
        fromMs: Long,
        toMs: Long,
        limit: Int
    ): List<EpgProgramEntity>
}
