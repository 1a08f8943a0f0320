/*
 * Kinds of library content; their names form the type part of ContentKey strings.
 */
package com.example.tviptv.library

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = false)
enum class ContentType {
    LIVE,
    MOVIE,
    SERIES,
    SERIES_EPISODE
}
