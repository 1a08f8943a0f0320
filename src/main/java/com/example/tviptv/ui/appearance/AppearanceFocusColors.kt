package com.example.tviptv.ui.appearance

/**
 * Colour ints for a focus highlight; the surface values run start, center, end.
 */
data class AppearanceFocusColors(
    val accent: Int,
    val core: Int,
    val surfaceStart: Int,
    val surfaceCenter: Int,
    val surfaceEnd: Int,
)
