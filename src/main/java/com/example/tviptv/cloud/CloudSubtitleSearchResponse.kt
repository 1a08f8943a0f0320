/*
 * Holds a subtitle search reply: a success flag, an optional title, error and message, and the
 * found items.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CloudSubtitleSearchResponse(
    val ok: Boolean = true,
    val title: String? = null,
    val subtitles: List<CloudSubtitleSearchItem> = emptyList(),
    val error: String? = null,
    val message: String? = null
)
