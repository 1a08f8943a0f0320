/*
 * Row data with an id, a title, a mutable enabled flag and a custom flag that defaults to false.
 */
package com.example.tviptv.ui.tv

data class ManageRow(
    val id: Long,
    val title: String,
    var enabled: Boolean,
    val custom: Boolean = false
)
