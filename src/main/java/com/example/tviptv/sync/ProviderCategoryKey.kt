/*
 * Holds a movie or series category with a positive ID. encode writes "TYPE:id", and decode
 * reverses it, returning null instead of throwing for anything the constructor would reject.
 */
package com.example.tviptv.sync

import com.example.tviptv.db.CatalogType

/** A provider category identified by its content type and category ID. */
data class ProviderCategoryKey(val type: CatalogType, val categoryId: Long) {
    init {
        require(type == CatalogType.MOVIE || type == CatalogType.SERIES)
        require(categoryId > 0)
    }

    fun encode(): String = "${type.name}:$categoryId"

    companion object {
        fun decode(value: String): ProviderCategoryKey? {
            // limit = 2 keeps any extra colons in the ID part, so "MOVIE:1:2" fails the number
            // parse and is rejected.
            val parts = value.trim().split(':', limit = 2)
            if (parts.size != 2) return null
            val type = runCatching { CatalogType.valueOf(parts[0]) }.getOrNull() ?: return null
            if (type != CatalogType.MOVIE && type != CatalogType.SERIES) return null
            val id = parts[1].toLongOrNull() ?: return null
            return id.takeIf { it > 0 }?.let { ProviderCategoryKey(type, it) }
        }
    }
}
