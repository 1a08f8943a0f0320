package com.example.tviptv.ui.appearance

/**
 * Colour ints for a focus highlight: the accent, the core (text) colour, and the glow, pressed
 * and surface tints.
 */
data class AppearanceFocusColors(
    val accent: Int,
    val core: Int,
    val glow: Int,
    val pressed: Int,
    val surface: Int,
)
