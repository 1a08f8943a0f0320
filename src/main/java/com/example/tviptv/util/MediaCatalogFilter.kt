/*
 * Decides which catalog categories and titles to hide: text with Arabic-script characters or an
 * Arabic language tag, provider separator rows with no letters or digits, and titles that
 * MediaTitleNormalizer rejects. Each predicate trims its input and returns false for null or blank
 * text. The skip functions combine these checks with short-circuit OR.
 */
package com.example.tviptv.util

import kotlin.text.Regex

object MediaCatalogFilter {

    private val arabicScriptRe = Regex("[\\u0600-\\u06FF\\u0750-\\u077F\\u08A0-\\u08FF\\uFB50-\\uFDFF\\uFE70-\\uFEFF]")
    /**
     * The tag must stand at an end or between separator characters, so AR inside a word such as
     * CARD does not match; case is ignored.
     */
    private val arabicMarkerRe = Regex("(?i)(^|[\\s_\\-\\[\\]().|:•/\\\\])(?:AR|ARA|ARB|ARAB|ARABIC|ARABI|ARABE|ÁRABE)(?=$|[\\s_\\-\\[\\]().|:•/\\\\])")
    private val separatorOnlyRe = Regex("^[\\s#\\-=+_*|•.:/\\\\\\[\\]{}()]+$")
    private val hashWrappedHeaderRe = Regex("^\\s*#{1,}\\s*[^#].*#{1,}\\s*$")
    private val repeatedHashRe = Regex("#{2,}")

    fun isArabicText(value: String?): Boolean {
        val text = value?.trim().orEmpty()
        if (text.isBlank()) return false
        return arabicScriptRe.containsMatchIn(text)
    }

    fun hasArabicMarker(value: String?): Boolean {
        val text = value?.trim().orEmpty()
        if (text.isBlank()) return false
        return isArabicText(text) || arabicMarkerRe.containsMatchIn(text)
    }

    fun isProviderSeparator(value: String?): Boolean {
        val text = value?.trim().orEmpty()
        if (text.isBlank()) return false
        // Fast path for a row made only of listed punctuation and spaces.
        if (separatorOnlyRe.matches(text)) return true

        // Peels decoration and whitespace from both ends until a pass changes nothing; "## ~~ ##"
        // leaves the core "~~".
        var start = 0
        var end = text.length - 1
        var changed = true
        while (changed && start <= end) {
            changed = false
            while (start <= end && (isDecorationChar(text[start]) || text[start].isWhitespace())) {
                start++
                changed = true
            }
            while (end >= start && (isDecorationChar(text[end]) || text[end].isWhitespace())) {
                end--
                changed = true
            }
        }
        val core = text.substring(start, end + 1).trim()
        // A core with no letters or digits, such as "~~", still counts as a separator, while "==[
        // 2024 ]==" does not.
        return core.isBlank() || core.none { it.isLetterOrDigit() }
    }

    fun shouldSkipCategory(name: String?): Boolean {
        val value = name?.trim().orEmpty()
        return isArabicText(value) || isProviderSeparator(value)
    }

    fun shouldSkipTitle(title: String?, categoryName: String? = null): Boolean {
        val value = title?.trim().orEmpty()
        // The category name is checked for Arabic tags as well as script, but the title is checked
        // only for Arabic script.
        return hasArabicMarker(categoryName) ||
            isProviderSeparator(categoryName) ||
            isProviderSeparator(value) ||
            isArabicText(value) ||
            MediaTitleNormalizer.isBadDisplayTitle(value)
    }

    fun shouldSkipLiveTitle(title: String?, categoryName: String? = null): Boolean {
        val value = title?.trim().orEmpty()
        return shouldSkipTitle(value, categoryName) || isProviderSeparator(value)
    }

    private fun isDecorationChar(c: Char): Boolean =
        c == '#' || c == '-' || c == '=' || c == '+' || c == '_' || c == '*' || c == '|' ||
            c == '•' || c == '.' || c == ':' || c == '/' || c == '\\' ||
            c == '[' || c == ']' || c == '{' || c == '}' || c == '(' || c == ')'
}
