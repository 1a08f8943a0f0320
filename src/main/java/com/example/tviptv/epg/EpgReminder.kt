/*
 * Moshi-serialized reminder for one programme on a channel, with its start time in milliseconds.
 */
package com.example.tviptv.epg

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EpgReminder(
    val id: String,
    val streamId: Long,
    val channelTitle: String,
    val programTitle: String,
    val startMs: Long
)
