/*
 * Converts bytes to and from Base64 text using the standard A–Z, a–z, 0–9, '+', '/' alphabet, with
 * DECODE_TABLE shared as the reverse lookup. encode never adds '=' padding. decodeOrNull takes
 * padded or unpadded text and skips whitespace. It returns null for any other character outside
 * the alphabet, more than two '=' signs, or a lone trailing character.
 */
package com.example.tviptv.profiles

internal object PinBase64 {
    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
    /**
     * The table covers codes 0–127, and -1 marks characters not in the alphabet; decodeOrNull
     * rejects codes of 128 and up by checking the table size first.
     */
    private val DECODE_TABLE = IntArray(128) { -1 }.also { table ->
        ALPHABET.forEachIndexed { index, char ->
            table[char.code] = index
        }
    }

    fun encode(bytes: ByteArray): String {
        // The capacity rounds up to whole 4-character groups, for example 4 bytes gives 8,
        // although unpadded output can be shorter.
        val out = StringBuilder(((bytes.size + 2) / 3) * 4)
        var i = 0
        while (i + 2 < bytes.size) {
            // Three bytes are packed into 24 bits and then split into four 6-bit indexes; masking
            // with 0xff stops negative bytes from sign-extending into the upper bits.
            val value = ((bytes[i].toInt() and 0xff) shl 16) or
                ((bytes[i + 1].toInt() and 0xff) shl 8) or
                (bytes[i + 2].toInt() and 0xff)
            out.append(ALPHABET[(value ushr 18) and 0x3f])
            out.append(ALPHABET[(value ushr 12) and 0x3f])
            out.append(ALPHABET[(value ushr 6) and 0x3f])
            out.append(ALPHABET[value and 0x3f])
            i += 3
        }
        // One leftover byte gives 2 characters and two give 3, with no '='; for example 4 bytes
        // gives 4 + 2 = 6 characters.
        when (bytes.size - i) {
            1 -> {
                val value = (bytes[i].toInt() and 0xff) shl 16
                out.append(ALPHABET[(value ushr 18) and 0x3f])
                out.append(ALPHABET[(value ushr 12) and 0x3f])
            }
            2 -> {
                val value = ((bytes[i].toInt() and 0xff) shl 16) or ((bytes[i + 1].toInt() and 0xff) shl 8)
                out.append(ALPHABET[(value ushr 18) and 0x3f])
                out.append(ALPHABET[(value ushr 12) and 0x3f])
                out.append(ALPHABET[(value ushr 6) and 0x3f])
            }
        }
        return out.toString()
    }

    fun decodeOrNull(text: String): ByteArray? {
        val clean = StringBuilder(text.length)
        var padding = 0
        text.forEach { char ->
            when {
                // Every '=' is counted and dropped wherever it appears in the text.
                char == '=' -> padding++
                char.isWhitespace() -> Unit
                char.code >= DECODE_TABLE.size || DECODE_TABLE[char.code] < 0 -> return null
                else -> clean.append(char)
            }
        }
        // Four characters make 3 bytes, a leftover 2 make 1 byte and a leftover 3 make 2; a single
        // leftover character holds only 6 bits, so that length is rejected.
        if (padding > 2 || clean.length % 4 == 1) return null
        // The size is rounded down, for example 6 clean characters give 18 / 4 = 4 bytes.
        val output = ByteArray(clean.length * 3 / 4)
        var buffer = 0
        var bits = 0
        var outIndex = 0
        clean.forEach { char ->
            buffer = (buffer shl 6) or DECODE_TABLE[char.code]
            bits += 6
            // Whenever 8 pending bits are available the top 8 become one byte; bits left over
            // after the last full byte are dropped.
            if (bits >= 8) {
                bits -= 8
                output[outIndex++] = ((buffer ushr bits) and 0xff).toByte()
            }
        }
        return output
    }
}
