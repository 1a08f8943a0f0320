/*
 * Defines the epg_channels row keyed by source and channel id; its indexes serve the DAO's
 * per-source name searches and document deletes.
 */
package com.example.tviptv.epg

import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "epg_channels",
    primaryKeys = ["sourceId", "channelId"],
    indices = [
        Index(value = ["sourceId", "displayName"]),
        Index(value = ["sourceId", "normalizedName"]),
        Index(value = ["sourceId", "documentId"]),
        Index(value = ["updatedAt"])
    ]
)
/**
 * updatedAt defaults to when each instance is constructed.
 */
data class EpgChannelEntity(
    val sourceId: String,
    val documentId: String,
    val channelId: String,
    val displayName: String,
    val normalizedName: String,
    val iconUrl: String? = null,
    val updatedAt: Long = System.currentTimeMillis()
)
