/*
 * Holds a row's text, selection flag, badge, progress and untyped payload.
 */
package com.example.tviptv.ui.screens

data class RowItem(
    val title: String,
    val subtitle: String? = null,
    val payload: Any? = null,
    val selected: Boolean = false,
    val badge: String? = null,
    val progressPercent: Int? = null
)
