/*
 * A titled rail row holding an ordered list of library items.
 */
package com.example.tviptv.ui.screens

import com.example.tviptv.library.LibraryItem

data class RailSection(
    val id: String = "",
    val title: String,
    val items: List<LibraryItem>,
)
