/*
 * Stores one mapping row per profile, provider key and stream, linking the stream's channel name
 * to an EPG source and channel and recording how that link was set.
 */
package com.example.tviptv.epg

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

/**
 * The composite primary key allows at most one mapping for a given stream under each provider and
 * profile. The separate indexes support lookups by profile, stream, source or mode alone.
 */
@Entity(
    tableName = "epg_channel_mappings",
    primaryKeys = ["profileId", "providerKey", "streamId"],
    indices = [Index("profileId"), Index("streamId"), Index("sourceId"), Index("mode")]
)
/**
 * The channel id is kept in the column named matchedChannelId. updatedAt is taken from the clock
 * when the object is built unless a value is passed.
 */
data class EpgMappingEntity(
    val profileId: String,
    val providerKey: String,
    val streamId: Long,
    val providerChannelName: String,
    val mode: String = EpgMappingMode.AUTO,
    val sourceId: String? = null,
    @ColumnInfo(name = "matchedChannelId") val channelId: String? = null,
    val channelName: String? = null,
    val updatedAt: Long = System.currentTimeMillis()
)
