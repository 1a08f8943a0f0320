/*
 * Holds one subtitle search result; every property is nullable and defaults to null, so any subset
 * of JSON keys can build it.
 */
package com.example.tviptv.cloud

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CloudSubtitleSearchItem(
    val id: String? = null,
    val source: String? = null,
    val language: String? = null,
    val name: String? = null,
    val title: String? = null,
    val format: String? = null,
    val cached: Boolean? = null,
    val error: Boolean? = null,
    val downloadUrl: String? = null
)
