/*
 * Holds the parts parsed from a raw media title; displayTitle defaults to cleanTitle.
 */
package com.example.tviptv.util

data class ParsedMediaTitle(
    val raw: String,
    val cleanTitle: String,
    val year: Int? = null,
    val season: Int? = null,
    val episode: Int? = null,
    val episodeTitle: String? = null,
    val isSeries: Boolean = false,
    val displayTitle: String = cleanTitle
)
