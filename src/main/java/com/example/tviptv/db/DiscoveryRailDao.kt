/*
 * Reads discovery rails by joining ordered rail rows to the movies or series table, either as
 * paging sources or as lists capped by a limit, and clears, upserts and counts rail rows.
 */
package com.example.tviptv.db

import androidx.paging.PagingSource
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface DiscoveryRailDao {

    /**
     * Because this is an inner join, a rail row with no matching movie streamId is skipped, so a
     * rail can yield fewer items than countRail returns.
     */
    @Query(
        "SELECT m.* FROM discovery_rails r " +
            "JOIN movies m ON m.streamId = r.itemId " +
            "WHERE r.mediaType = 'movie' AND r.railKey = :railKey " +
            "ORDER BY r.position ASC"
    )
    fun movieRailPaging(railKey: String): PagingSource<Int, MovieEntity>

    @Query(
        "SELECT m.* FROM discovery_rails r " +
            "JOIN movies m ON m.streamId = r.itemId " +
            "WHERE r.mediaType = 'movie' AND r.railKey = :railKey " +
            "ORDER BY r.position ASC LIMIT :limit"
    )
    /**
     * For example, with a limit of 10 on a rail of 30 rows, this returns the ten rows with the
     * lowest positions.
     */
    suspend fun movieRail(railKey: String, limit: Int): List<MovieEntity>

    @Query(
        "SELECT s.* FROM discovery_rails r " +
            "JOIN series s ON s.seriesId = r.itemId " +
            "WHERE r.mediaType = 'series' AND r.railKey = :railKey " +
            "ORDER BY r.position ASC"
    )
    fun seriesRailPaging(railKey: String): PagingSource<Int, SeriesEntity>

    @Query(
        "SELECT s.* FROM discovery_rails r " +
            "JOIN series s ON s.seriesId = r.itemId " +
            "WHERE r.mediaType = 'series' AND r.railKey = :railKey " +
            "ORDER BY r.position ASC LIMIT :limit"
    )
    suspend fun seriesRail(railKey: String, limit: Int): List<SeriesEntity>

    /**
     * REPLACE on the key (mediaType, railKey, itemId) keeps one row per item, so re-adding an item
     * overwrites its position.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<DiscoveryRailEntity>)

    /**
     * Call this before upsertAll to drop items that are no longer in the rail; otherwise the old
     * rows stay.
     */
    @Query("DELETE FROM discovery_rails WHERE mediaType = :mediaType AND railKey = :railKey")
    suspend fun clearRail(mediaType: String, railKey: String)

    @Query("SELECT COUNT(*) FROM discovery_rails WHERE mediaType = :mediaType AND railKey = :railKey")
    suspend fun countRail(mediaType: String, railKey: String): Int
}
