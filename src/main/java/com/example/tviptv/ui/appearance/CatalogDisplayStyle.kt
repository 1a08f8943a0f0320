/*
 * Enumerates catalog display styles: a poster catalog and three list variants.
 */
package com.example.tviptv.ui.appearance

enum class CatalogDisplayStyle {
    POSTER_CATALOG,
    WIDE_LIST,
    COMPACT_LIST,
    VERTICAL_LIST,
}
