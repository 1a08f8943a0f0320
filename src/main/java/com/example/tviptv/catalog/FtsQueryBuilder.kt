/*
 * Turns free text into a search string of distinct tokens, each followed by an asterisk.
 */
package com.example.tviptv.catalog

object FtsQueryBuilder {
    private val ignored = setOf("al", "ex", "vip", "vod", "uhd", "fhd", "hd", "4k", "en", "de", "hr", "sr", "bs", "ar", "ara")

    /**
     * "The Office (US) HD" becomes "the* office* us*", since "hd" is ignored. Blank input yields
     * "", and maxTokens below 1 counts as 1.
     */
    fun build(value: String, maxTokens: Int = 8): String =
        value
            .lowercase()
            .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
            .trim()
            .split(Regex("\\s+"))
            .asSequence()
            .filter { it.isNotBlank() && it !in ignored }
            .distinct()
            .take(maxTokens.coerceAtLeast(1))
            .joinToString(" ") { "$it*" }
}
