/*
 * Result of parsing one EPG document: its source, document id, channels and programs.
 */
package com.example.tviptv.epg

data class ParsedEpgDocument(
    val sourceId: String,
    val documentId: String,
    val channels: List<EpgChannelEntity>,
    val programs: List<EpgProgramEntity>
)
