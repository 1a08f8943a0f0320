/*
 * Corner presets, each carrying its radius in dp: 6, 16 or 26.
 */
package com.example.tviptv.ui.appearance

enum class AppearanceCorners(val radiusDp: Int) {
    SHARP(6),
    SOFT(16),
    ROUND(26),
}
