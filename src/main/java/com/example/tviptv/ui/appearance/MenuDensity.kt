/*
 * Enumerates three menu densities, ordered from COMPACT through COMFORTABLE to SPACIOUS.
 */
package com.example.tviptv.ui.appearance

enum class MenuDensity {
    COMPACT,
    COMFORTABLE,
    SPACIOUS,
}
