/*
 * Groups a bearer token, cookies and a referer for playback, each defaulting to empty.
 */
package com.example.tviptv.stalker

data class StalkerPlaybackSession(
    val bearerToken: String = "",
    val cookies: List<String> = emptyList(),
    val referer: String = ""
)
