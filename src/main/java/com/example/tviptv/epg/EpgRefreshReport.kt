/*
 * Counts of documents updated, unchanged or failed during one refresh.
 */
package com.example.tviptv.epg

data class EpgRefreshReport(
    val updatedDocuments: Int,
    val unchangedDocuments: Int,
    val failedDocuments: Int
)
