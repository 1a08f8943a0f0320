/*
 * Enumerates focus colour choices: AUTO alongside eleven named colour options.
 */
package com.example.tviptv.ui.appearance

enum class AppearanceFocusColor {
    AUTO,
    ICE,
    CYAN,
    ELECTRIC_BLUE,
    VIOLET,
    MAGENTA,
    RUBY,
    ORANGE,
    GOLD,
    LIME,
    EMERALD,
    WHITE,
}
