/*
 * Turns raw guide text into readable text. It trims the input, unescapes HTML, and then, only if
 * the result looks like Base64 and decodes to plausible UTF-8 text, replaces it with the decoded
 * text. After that it unescapes HTML again. Every step falls back to its input on failure, so
 * clean never throws for odd input.
 */
package com.example.tviptv.xtream

import android.os.Build
import android.text.Html
import android.util.Base64

object EpgTextDecoder {
    fun clean(value: String?): String {
        val text = value?.trim().orEmpty()
        // Null, empty and whitespace-only input all become an empty string.
        if (text.isBlank()) return ""

        val htmlDecoded = decodeHtml(text)
        val decodedText = decodeBase64IfNeeded(htmlDecoded)
        // The second HTML pass handles entities that only appear once Base64 has been decoded.
        return decodeHtml(decodedText).trim()
    }

    /**
     * Only the title and description are cleaned. Times and timestamps are copied unchanged.
     */
    fun cleanListing(listing: EpgListing): EpgListing = listing.copy(
        title = clean(listing.title),
        description = clean(listing.description)
    )

    private fun decodeBase64IfNeeded(value: String): String {
        val candidate = value.trim()
        if (!looksLikeBase64(candidate)) return value

        val normalized = candidate
            .replace("\n", "")
            .replace("\r", "")
            .replace("\t", "")
        // Pads the length to a multiple of 4. For example, length 10 adds (4 - 2) % 4 = 2 '='
        // characters, and length 12 adds none.
        val padded = normalized + "=".repeat((4 - normalized.length % 4) % 4)
        // DEFAULT is tried first. If it throws, for instance on '-' or '_', the URL_SAFE alphabet
        // is tried next.
        val decoded = decodeCandidate(padded, Base64.DEFAULT)
            ?: decodeCandidate(padded, Base64.URL_SAFE)
            ?: return value

        // If the decoded bytes do not read as text, the untrimmed original is returned.
        return if (isPlausibleText(decoded)) decoded else value
    }

    private fun decodeCandidate(candidate: String, flags: Int): String? =
        runCatching {
            String(Base64.decode(candidate, flags), Charsets.UTF_8).trim()
        }.getOrNull()

    private fun decodeHtml(value: String): String =
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(value, Html.FROM_HTML_MODE_LEGACY).toString()
            } else {
                @Suppress("DEPRECATION") Html.fromHtml(value).toString()
            }
        }.getOrDefault(value)

    private fun looksLikeBase64(value: String): Boolean {
        // Short words, and text with spaces or colons, are left alone. A length that is 1 more
        // than a multiple of 4 can never be valid Base64.
        if (value.length < 8) return false
        if (value.any { it == ' ' || it == ':' }) return false
        if (!value.matches(Regex("^[A-Za-z0-9+/=_\\r\\n\\t-]+$"))) return false

        val normalized = value
            .replace("\n", "")
            .replace("\r", "")
            .replace("\t", "")
        return normalized.length % 4 != 1 && normalized.count { it == '=' } <= 2
    }

    private fun isPlausibleText(value: String): Boolean {
        val text = value.trim()
        // Invalid UTF-8 bytes decode to U+FFFD, so its presence marks a failed decode.
        if (text.length < 2 || text.contains('\uFFFD')) return false

        val printable = text.count {
            it == '\n' || it == '\r' || it == '\t' ||
            it in ' '..'~' ||
            it.isLetterOrDigit() ||
            it.isWhitespace() ||
            !it.isISOControl()
        }

        // Requires at least 85% counted characters and no control characters other than
        // whitespace.
        return printable.toDouble() / text.length >= 0.85 &&
            text.count { it.isISOControl() && !it.isWhitespace() && it != '\n' && it != '\r' && it != '\t' } == 0
    }
}
