/*
 * Holds the counts, per-item results and optional error text of a batch media-resolve reply, with
 * a default for every field.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CloudMediaResolveBatchResponse(
    val ok: Boolean = false,
    val received: Int = 0,
    val resolved: Int = 0,
    val failed: Int = 0,
    val items: List<CloudMediaResolveBatchResult> = emptyList(),
    val error: String? = null,
    val message: String? = null
)
