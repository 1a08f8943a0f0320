/*
 * Enumerates four home menu layouts: vertical, horizontal, list and catalog.
 */
package com.example.tviptv.ui.appearance

enum class HomeMenuLayout {
    VERTICAL,
    HORIZONTAL,
    LIST,
    CATALOG,
}
