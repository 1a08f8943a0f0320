package com.example.tviptv.db

import androidx.room.Entity
import androidx.room.Index

/**
 * A position-based ordering of titles inside a discovery "rail", one set of rows
 * per [mediaType] and [railKey]. Joined back to [MovieEntity]/[SeriesEntity] in
 * row order by the rail reads.
 *
 * [itemId] is the local stream/series id of the item.
 */
@Entity(
    tableName = "discovery_rails",
    primaryKeys = ["mediaType", "railKey", "itemId"],
    indices = [
        Index(value = ["mediaType", "railKey", "position"]),
        Index(value = ["itemId"])
    ]
)
/**
 * The key leaves out position, so an item appears at most once per rail. Positions need not be
 * unique or contiguous.
 */
data class DiscoveryRailEntity(
    val mediaType: String,
    val railKey: String,
    val itemId: Long,
    val position: Int,
    val tmdbId: Long? = null,
    val updatedAt: Long = System.currentTimeMillis()
)
