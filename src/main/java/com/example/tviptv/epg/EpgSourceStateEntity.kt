/*
 * Room row recording one EPG document's fetch state: attempt and success times, last error, HTTP
 * cache validators, and parsed channel and program counts.
 */
package com.example.tviptv.epg

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "epg_source_state", indices = [Index("sourceId")])
data class EpgSourceStateEntity(
    @PrimaryKey val documentId: String,
    val sourceId: String,
    val lastAttemptAt: Long = 0L,
    val lastSuccessAt: Long = 0L,
    val lastError: String? = null,
    val etag: String? = null,
    val lastModified: String? = null,
    val channelCount: Int = 0,
    val programCount: Int = 0
)
