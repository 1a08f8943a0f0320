package com.example.tviptv.db

/**
 * Year is held as text here, unlike the Int year elsewhere.
 */
data class SeriesFts(
    val name: String,
    val year: String? = null
)
