/*
 * Turns raw catalog titles into display strings through MediaTitleNormalizer, falling back to the
 * trimmed raw title and then to a fixed placeholder.
 */
package com.example.tviptv.util

object DisplayTextUtil {
    fun titleWithYear(title: String, year: Int?): String {
        val parsed = MediaTitleNormalizer.parse(title)
        val rawExactTitle = title.trim().takeIf { !MediaTitleNormalizer.isBadDisplayTitle(it) }
        val cleanTitle = parsed.cleanTitle.ifBlank { rawExactTitle.orEmpty() }
        // An explicit year wins over one parsed from the title.
        return MediaTitleNormalizer.displayTitle(cleanTitle, year ?: parsed.year)
            .ifBlank { cleanTitle.ifBlank { "Unknown title" } }
    }

    fun safeTitle(title: String, fallback: String = "Unknown title"): String {
        val parsed = MediaTitleNormalizer.parse(title)
        val clean = parsed.cleanTitle.ifBlank { title.trim() }
        return clean.takeIf { !MediaTitleNormalizer.isBadDisplayTitle(it) } ?: fallback
    }
}
