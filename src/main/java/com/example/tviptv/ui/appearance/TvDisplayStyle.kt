/*
 * Enumerates TV display styles: the ORIGINAL layout or a VERTICAL_LIST.
 */
package com.example.tviptv.ui.appearance

enum class TvDisplayStyle {
    ORIGINAL,
    VERTICAL_LIST,
}
