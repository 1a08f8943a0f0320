/*
 * A custom category with an id, a name and its list of channel ids.
 */
package com.example.tviptv.ui.tv

data class TvCustomCategory(
    val id: Long,
    val name: String,
    val channelIds: List<Long>
)
