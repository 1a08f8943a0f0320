/*
 * Turns side-loaded text subtitle bytes into UTF-8 text with CRLF line endings. normalizeToUtf8
 * filters by extension and a NUL-byte check, then hands off to decodeBest. decodeBest honours a
 * UTF-8 or UTF-16 byte-order mark if one is present. Otherwise it decodes the bytes with each
 * candidate charset and keeps the text with the lowest score() penalty. The object keeps no
 * mutable state, so calls are independent.
 */
package com.example.tviptv.subtitles

import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets

/**
 * Decode / normalize side-loaded subtitle text to UTF-8 so BOM files and UTF-16
 * and legacy code pages don't turn diacritics into garbage.
 */
object SubtitleTextDecoder {

    /**
     * Compared against the lowercased text after the last dot, so "Movie.SRT" and a bare "srt"
     * both match.
     */
    private val textSubtitleExtensions = setOf("srt", "vtt", "ass", "ssa", "sub", "txt")

    /**
     * Earlier entries win ties because decodeBest only replaces on a strictly lower score.
     * listOfNotNull drops names the runtime does not provide.
     */
    private val candidateCharsets: List<Charset> = listOfNotNull(
        StandardCharsets.UTF_8,
        charsetOrNull("windows-1250"),
        charsetOrNull("ISO-8859-2"),
        charsetOrNull("windows-1252"),
        StandardCharsets.ISO_8859_1,
        charsetOrNull("windows-1251"),
        charsetOrNull("ISO-8859-5")
    )

    /**
     * Returns text subtitle bytes re-encoded as UTF-8 with CRLF line endings.
     * Binary-looking payloads and other extensions are returned unchanged.
     */
    fun normalizeToUtf8(bytes: ByteArray, fileNameOrExt: String = "subtitle.srt"): ByteArray {
        // When there is no dot, the whole argument is used as the extension.
        val ext = fileNameOrExt.substringAfterLast('.', fileNameOrExt).lowercase()
        if (ext !in textSubtitleExtensions) return bytes
        if (looksBinary(bytes)) return bytes

        val decoded = decodeBest(bytes)
        // A leading U+FEFF left in the decoded text is dropped. Line endings are first collapsed
        // to LF, then expanded, so CRLF, lone CR and LF all become a single CRLF. Expanding first
        // would double the CRs.
        val fixed = fixCommonCroatianMojibake(decoded)
            .removePrefix("\uFEFF")
            .replace("\r\n", "\n")
            .replace("\r", "\n")
            .replace("\n", "\r\n")
        return fixed.toByteArray(StandardCharsets.UTF_8)
    }

    /**
     * Returns the decoded text without normalizing its line endings. Empty input gives an empty
     * string.
     */
    fun decodeBest(bytes: ByteArray): String {
        if (bytes.isEmpty()) return ""

        if (bytes.size >= 3 &&
            bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte()
        ) {
            return decode(bytes.copyOfRange(3, bytes.size), StandardCharsets.UTF_8)
        }
        if (bytes.size >= 2 &&
            bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte()
        ) {
            return decode(bytes.copyOfRange(2, bytes.size), StandardCharsets.UTF_16LE)
        }
        if (bytes.size >= 2 &&
            bytes[0] == 0xFE.toByte() && bytes[1] == 0xFF.toByte()
        ) {
            return decode(bytes.copyOfRange(2, bytes.size), StandardCharsets.UTF_16BE)
        }

        // The baseline is plain UTF-8 without the fix-up, and it is only beaten by a strictly
        // lower score.
        var best = decode(bytes, StandardCharsets.UTF_8)
        var bestScore = score(best)
        for (charset in candidateCharsets) {
            val candidate = fixCommonCroatianMojibake(decode(bytes, charset))
            val candidateScore = score(candidate)
            if (candidateScore < bestScore) {
                best = candidate
                bestScore = candidateScore
            }
        }
        return best
    }

    /**
     * REPLACE turns bad byte sequences into U+FFFD instead of throwing, which is what score()
     * penalizes. If decoding fails anyway, the bytes are read as UTF-8.
     */
    private fun decode(bytes: ByteArray, charset: Charset): String =
        runCatching {
            charset.newDecoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
        }.getOrElse { String(bytes, StandardCharsets.UTF_8) }

    private fun charsetOrNull(name: String): Charset? = runCatching { Charset.forName(name) }.getOrNull()

    /**
     * Only the first 4096 bytes are inspected. For a full sample, more than 81 NUL bytes (4096/50)
     * counts as binary; small samples tolerate up to 4.
     */
    private fun looksBinary(bytes: ByteArray): Boolean {
        if (bytes.isEmpty()) return false
        val sample = bytes.copyOfRange(0, minOf(bytes.size, 4096))
        val nulCount = sample.count { it == 0.toByte() }
        // A UTF-16 BOM exempts the data, since UTF-16 text is full of NUL high bytes.
        if (sample.size >= 2 &&
            sample[0] == 0xFF.toByte() && sample[1] == 0xFE.toByte()
        ) return false
        if (sample.size >= 2 &&
            sample[0] == 0xFE.toByte() && sample[1] == 0xFF.toByte()
        ) return false
        return nulCount > maxOf(4, sample.size / 50)
    }

    /** Lower score is better. */
    private fun score(text: String): Int {
        // Int.MAX_VALUE ensures an empty decode never beats a non-empty one.
        if (text.isEmpty()) return Int.MAX_VALUE
        val replacements = text.count { it == '\uFFFD' }
        // Counts C0 controls other than tab, LF and CR, plus DEL and the C1 range.
        val control = text.count { it.code < 9 || it.code in 11..12 || it.code in 14..31 || it.code in 127..159 }
        val mojibake = Regex("[ÃÄÅÐ][\\u0080-\\u00BF\\u0152-\\u0178\\u02C6-\\u02DC\\u2013-\\u2122]").findAll(text).count()
        val croatian = Regex("[čćžšđČĆŽŠĐ]").findAll(text).count()
        val other = Regex("[\\p{L}&&[^\\p{ASCII}čćžšđČĆŽŠĐ]]").findAll(text).count()
        // For example, "č" in UTF-8 is C4 8D. Read as ISO-8859-1 it gives "Ä" plus U+008D, scoring
        // 12 (mojibake) + 80 (control) − 2 (other letter) = 90. Decoded correctly as "č", it
        // scores −6.
        return replacements * 2000 + control * 80 + mojibake * 12 - croatian * 6 - other * 2
    }

    private fun fixCommonCroatianMojibake(input: String): String {
        return input
            .replace("", "")
            .replace("", "")
            .replace("", "")
            .replace("", "")
            .replace("", "")
            .replace("", "")
            .replace("", "")
            .replace("", "")
            .replace("", "")
            .replace("", "")
            .replace("", "")
            .replace("", "")
            .replace("", "")
            .replace("", "")
            .replace("", "")
    }
}
