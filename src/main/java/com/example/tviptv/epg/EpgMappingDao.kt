/*
 * Reads, writes and deletes epg_channel_mappings rows, addressed by profile, provider and stream
 * id, by provider alone, by source, or all at once.
 */
package com.example.tviptv.epg

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
internal interface EpgMappingDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: EpgMappingEntity)

    /**
     * Returns null when no row matches profile, provider and stream id.
     */
    @Query("SELECT * FROM epg_channel_mappings WHERE profileId = :profileId AND providerKey = :providerKey AND streamId = :streamId LIMIT 1")
    suspend fun get(profileId: String, providerKey: String, streamId: Long): EpgMappingEntity?

    @Query("SELECT * FROM epg_channel_mappings WHERE profileId = :profileId AND providerKey = :providerKey")
    suspend fun list(profileId: String, providerKey: String): List<EpgMappingEntity>

    /**
     * Manual mappings only; rows with a null matchedChannelId are left out.
     */
    @Query("SELECT * FROM epg_channel_mappings WHERE sourceId = :sourceId AND mode = 'MANUAL' AND matchedChannelId IS NOT NULL")
    suspend fun manualForSource(sourceId: String): List<EpgMappingEntity>

    @Query("DELETE FROM epg_channel_mappings WHERE profileId = :profileId AND providerKey = :providerKey AND streamId = :streamId")
    suspend fun delete(profileId: String, providerKey: String, streamId: Long)

    /**
     * Unlike delete, this removes the provider's rows for every profile.
     */
    @Query("DELETE FROM epg_channel_mappings WHERE providerKey = :providerKey")
    suspend fun deleteProvider(providerKey: String)

    /**
     * Removes every mapping for all profiles and providers.
     */
    @Query("DELETE FROM epg_channel_mappings")
    suspend fun clearAll()

    /**
     * Spans all profiles and providers, skipping rows whose matchedChannelId is null, whatever
     * their mode.
     */
    @Query("SELECT * FROM epg_channel_mappings WHERE matchedChannelId IS NOT NULL")
    suspend fun all(): List<EpgMappingEntity>
}
