/*
 * Enumerates the fifteen palette choices, ordered from RETRO through to MONOCHROME.
 */
package com.example.tviptv.ui.appearance

enum class AppearancePalette {
    RETRO,
    CYAN,
    OCEAN,
    BLUE,
    PURPLE,
    MAGENTA,
    EMERALD,
    FOREST,
    LIME,
    AMBER,
    ORANGE,
    RUBY,
    ROSE,
    STEEL,
    MONOCHROME,
}
