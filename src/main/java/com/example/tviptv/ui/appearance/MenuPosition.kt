/*
 * Enumerates menu placements on the screen: LEFT, RIGHT, TOP or BOTTOM.
 */
package com.example.tviptv.ui.appearance

enum class MenuPosition {
    LEFT,
    RIGHT,
    TOP,
    BOTTOM,
}
