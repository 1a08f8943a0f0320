package com.example.tviptv.net

/**
 * stopAutomaticSearch is set for account rejections and rate limits, not for connection errors.
 */
data class ProviderCompatibilityResult(
    val success: Boolean,
    val stopAutomaticSearch: Boolean,
    val statusCode: Int?,
    val message: String,
    val negotiatedProtocol: String? = null,
    val negotiatedTls: String? = null
)
