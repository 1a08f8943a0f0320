/*
 * Runs Room queries on epg_channels, each scoped to one sourceId, to batch-write, delete by source
 * or document, and fetch, search, list or count channels.
 */
package com.example.tviptv.epg

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
internal interface EpgChannelDao {
    /**
     * Rows with an existing sourceId and channelId pair are replaced, so a re-imported channel
     * takes its new documentId.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<EpgChannelEntity>)

    @Query("DELETE FROM epg_channels WHERE sourceId = :sourceId")
    suspend fun clearSource(sourceId: String)

    @Query("DELETE FROM epg_channels WHERE sourceId = :sourceId AND documentId = :documentId")
    suspend fun clearDocument(sourceId: String, documentId: String)

    @Query("SELECT * FROM epg_channels WHERE sourceId = :sourceId AND channelId = :channelId LIMIT 1")
    suspend fun byId(sourceId: String, channelId: String): EpgChannelEntity?

    @Query(
        "SELECT * FROM epg_channels " +
            "WHERE sourceId = :sourceId " +
            "AND (displayName LIKE :query || '%' OR normalizedName LIKE '%' || :query || '%') " +
            "ORDER BY displayName ASC LIMIT :limit"
    )
    /**
     * Prefix match on displayName, substring match on normalizedName; the query is not escaped, so
     * % and _ in it act as wildcards.
     */
    suspend fun search(sourceId: String, query: String, limit: Int): List<EpgChannelEntity>

    @Query("SELECT * FROM epg_channels WHERE sourceId = :sourceId ORDER BY displayName ASC LIMIT :limit")
    suspend fun list(sourceId: String, limit: Int): List<EpgChannelEntity>

    @Query("SELECT COUNT(*) FROM epg_channels WHERE sourceId = :sourceId")
    suspend fun count(sourceId: String): Int
}
