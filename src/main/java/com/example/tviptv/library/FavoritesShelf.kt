/*
 * Holds one Favorites shelf: its id, display title and ordered items.
 */
package com.example.tviptv.library

data class FavoritesShelf(
    val id: String,
    val title: String,
    val items: List<LibraryItem>,
)
