/*
 * Identifies a library item by type and id, and round-trips it through a "TYPE:id" string such as
 * "MOVIE:5".
 */
package com.example.tviptv.library

data class ContentKey(
    val type: ContentType,
    val id: Long
) {
    fun asString(): String = "${type.name}:$id"

    companion object {
        fun parse(s: String): ContentKey? {
            // Splits only at the first colon, so "MOVIE:5" gives MOVIE and 5, while a string with
            // no colon, an unknown type name or a non-numeric id yields null.
            val parts = s.split(":", limit = 2)
            if (parts.size != 2) return null

            val type = runCatching { ContentType.valueOf(parts[0]) }.getOrNull() ?: return null
            val id = parts[1].toLongOrNull() ?: return null
            return ContentKey(type, id)
        }
    }
}
