/*
 * Enumerates the selectable appearance background styles, including a CUSTOM_IMAGE option.
 */
package com.example.tviptv.ui.appearance

enum class AppearanceBackground {
    RETRO_CRT,
    CINEMATIC,
    MIDNIGHT,
    MINIMAL,
    AURORA,
    NEBULA,
    CARBON,
    CUSTOM_IMAGE,
}
