/*
 * Describes one row of the live_channels table, keyed by streamId, with indexes on categoryId and
 * updatedAt for lookups by category and by timestamp.
 */
package com.example.tviptv.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
  tableName = "live_channels",
  indices = [
    Index(value = ["categoryId"]),
    Index(value = ["updatedAt"])
  ]
)
data class LiveChannelEntity(
  @PrimaryKey val streamId: Long,
  val categoryId: Long,
  val name: String,
  val logoUrl: String? = null,
  val epgChannelId: String? = null,
  val updatedAt: Long = System.currentTimeMillis()
)
