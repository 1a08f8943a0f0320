/*
 * Pairs a menu title with its icon's drawable resource id.
 */
package com.example.tviptv.ui.menu

data class MenuItem(
    val title: String,
    val iconRes: Int
)
