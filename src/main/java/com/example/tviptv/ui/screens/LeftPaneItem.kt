/*
 * Holds one left-pane entry, tagged as built-in or category.
 */
package com.example.tviptv.ui.screens

/**
 * iconRes defaults to 0 when no icon is given.
 */
data class LeftPaneItem(
    val id: String,
    val title: String,
    val kind: Kind,
    val iconRes: Int = 0,
) {
    enum class Kind { BUILTIN, CATEGORY }
}
