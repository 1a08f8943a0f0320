package com.example.tviptv.prefs

/**
 * The stored settings the live player reads before it builds its HTTP client.
 */
data class PlayerConnectionSettings(
    val liveBufferProfile: String,
)
