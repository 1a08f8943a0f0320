/*
 * A startup category row whose key joins the type name and the id, as in SERIES:7.
 */
package com.example.tviptv.ui.tv

import com.example.tviptv.db.CatalogType

data class StartupCategoryRow(
    val id: Long,
    val type: CatalogType,
    val title: String,
    var enabled: Boolean
) {
    val key: String get() = "${type.name}:$id"
}
