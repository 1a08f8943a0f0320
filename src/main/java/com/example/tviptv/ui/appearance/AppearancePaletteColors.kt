/*
 * Holds a palette's five Int colours: two accents, background and two surfaces.
 */
package com.example.tviptv.ui.appearance

data class AppearancePaletteColors(
    val accent: Int,
    val accentStrong: Int,
    val background: Int,
    val surface: Int,
    val surfaceAlt: Int,
)
