package com.example.tviptv.epg

/**
 * Timestamps and counts default to zero, and null fields mean no value has been recorded yet.
 */
data class EpgSourceStateEntity(
    val documentId: String,
    val sourceId: String,
    val lastAttemptAt: Long = 0L,
    val lastSuccessAt: Long = 0L,
    val lastError: String? = null,
    val etag: String? = null,
    val lastModified: String? = null,
    val channelCount: Int = 0,
    val programCount: Int = 0
)
