/*
 * Room data access for live_channels. It reads channels by category, by id or by name search, and
 * returns LiveLite projections for batches of ids. It also counts rows, bulk-replaces rows by
 * streamId, and deletes one category or every row.
 */
package com.example.tviptv.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface LiveDao {
  @Query("SELECT * FROM live_channels WHERE categoryId = :categoryId ORDER BY name")
  suspend fun listByCategory(categoryId: Long): List<LiveChannelEntity>
  @Query("SELECT streamId, name, logoUrl FROM live_channels WHERE streamId IN (:ids)")
  suspend fun liteByIds(ids: List<Long>): List<LiveLite>

  /**
   * Matches the query anywhere in the name. Prefix matches come first, then shorter names, then
   * name order; for "news", "News 24" comes before "BBC News".
   */
  @Query("""
    SELECT * FROM live_channels
    WHERE name LIKE '%' || :query || '%'
    ORDER BY
      CASE WHEN name LIKE :query || '%' THEN 0 ELSE 1 END,
      length(name),
      name
    LIMIT :limit
  """)
  suspend fun searchProviderSnapshot(query: String, limit: Int): List<LiveChannelEntity>

  @Query("SELECT * FROM live_channels WHERE streamId = :streamId LIMIT 1") suspend fun byId(streamId: Long): LiveChannelEntity?

  @Query("SELECT COUNT(*) FROM live_channels WHERE categoryId = :categoryId")
  suspend fun countByCategory(categoryId: Long): Int

  @Query("SELECT COUNT(*) FROM live_channels") suspend fun countAll(): Int

  /**
   * Returns null both when no row has this streamId and when that row's epgChannelId is null.
   */
  @Query("SELECT epgChannelId FROM live_channels WHERE streamId = :streamId LIMIT 1")
  suspend fun epgChannelId(streamId: Long): String?

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  suspend fun upsertAll(items: List<LiveChannelEntity>)

  @Query("DELETE FROM live_channels WHERE categoryId = :categoryId")
  suspend fun clearCategory(categoryId: Long)

  @Query("DELETE FROM live_channels") suspend fun clearAll()
}
