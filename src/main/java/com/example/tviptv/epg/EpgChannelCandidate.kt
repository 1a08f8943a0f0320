/*
 * Bundles a source id, channel id, display name and a numeric score into one value.
 */
package com.example.tviptv.epg

data class EpgChannelCandidate(
    val sourceId: String,
    val channelId: String,
    val displayName: String,
    val score: Double
)
