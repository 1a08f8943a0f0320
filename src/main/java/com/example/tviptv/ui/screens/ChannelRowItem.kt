/*
 * Row model pairing a library channel with optional EPG text and channel number.
 */
package com.example.tviptv.ui.screens

import com.example.tviptv.library.LibraryItem

data class ChannelRowItem(
    val channel: LibraryItem,
    val epgText: String? = null,
    val channelNumber: Int? = null
)
