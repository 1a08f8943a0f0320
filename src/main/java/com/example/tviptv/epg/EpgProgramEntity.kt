/*
 * Room table of EPG programmes. Each row records the source, the document it came from, the
 * channel, and the start and end times in milliseconds.
 */
package com.example.tviptv.epg

import androidx.room.Entity
import androidx.room.Index

/**
 * The primary key means a channel can have only one programme per start time within a source. The
 * documentId index serves deletion of one document's rows.
 */
@Entity(
    tableName = "epg_programs",
    primaryKeys = ["sourceId", "channelId", "startMs"],
    indices = [
        Index(value = ["sourceId", "channelId", "startMs", "endMs"], name = "idx_epg_programs_channel"),
        Index(value = ["sourceId", "documentId"], name = "idx_epg_programs_document"),
        Index(value = ["endMs"], name = "idx_epg_programs_end")
    ]
)
data class EpgProgramEntity(
    val sourceId: String,
    val documentId: String,
    val channelId: String,
    val startMs: Long,
    val endMs: Long,
    val title: String,
    val description: String? = null
)
