/*
 * Reads, replaces and deletes the episode rows of a series, each keyed by series, season and
 * episode number.
 */
package com.example.tviptv.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface EpisodeDao {
    /**
     * Sorting by season and then episode number puts season 1 episode 10 before season 2 episode
     * 1.
     */
    @Query("SELECT * FROM series_episodes WHERE seriesId = :seriesId ORDER BY season ASC, episodeNum ASC")
    suspend fun bySeries(seriesId: Long): List<EpisodeEntity>

    /**
     * A row with the same key is overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<EpisodeEntity>)

    /** Deletes one episode row by composite key; returns the deleted row count. */
    @Query("DELETE FROM series_episodes WHERE seriesId = :seriesId AND season = :season AND episodeNum = :episodeNum")
    suspend fun deleteOne(seriesId: Long, season: Int, episodeNum: Int): Int

}
