/*
 * Stores one episode per series, season and episode number, with the stream id used to build its
 * URL, its container extension and a content hash.
 */
package com.example.tviptv.db

import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "series_episodes",
    primaryKeys = ["seriesId", "season", "episodeNum"],
    indices = [Index("seriesId"), Index("seriesId", "season")]
)
data class EpisodeEntity(
    val seriesId: Long,
    val season: Int,
    val episodeNum: Int,
    val streamId: Long?,            // stream id used to build the URL
    val title: String?,
    val containerExt: String?,
    val contentHash: String,
    val updatedAt: Long = System.currentTimeMillis()
)
