/*
 * Shifts every cue timestamp in SRT, VTT and ASS/SSA text by a signed millisecond delay, leaving
 * all other text as it was. shift picks a format by extension, and each shifter finds its
 * timestamp lines with a regex. Each shifter parses a match to milliseconds, adds the delay
 * clamped at zero and writes it back in that format's notation. Unknown extensions pass through
 * untouched.
 */
package com.example.tviptv.subtitles

import java.util.Locale

/**
 * Time-shifts external subtitle text (SRT, VTT, ASS/SSA) by a fixed delay.
 * Shifted times are clamped at zero.
 */
object SubtitleTextTiming {

    fun shift(input: String, extension: String, delayMs: Long): String {
        return when (extension.lowercase(Locale.ROOT)) {
            "srt" -> shiftSrt(input, delayMs)
            "vtt" -> shiftVtt(input, delayMs)
            "ass", "ssa" -> shiftAss(input, delayMs)
            else -> input
        }
    }

    /**
     * Both times are rewritten with two-digit hours and the arrow spacing is normalized to " -->
     * ". Clamping means 00:00:01,000 with a delay of −1500 becomes 00:00:00,000.
     */
    private fun shiftSrt(input: String, delayMs: Long): String {
        val regex = Regex("""(\d{1,2}:\d{2}:\d{2},\d{3})\s*-->\s*(\d{1,2}:\d{2}:\d{2},\d{3})""")
        return regex.replace(input) { m ->
            val start = parseSrt(m.groupValues[1])
            val end = parseSrt(m.groupValues[2])
            "${formatSrt(shiftMs(start, delayMs))} --> ${formatSrt(shiftMs(end, delayMs))}"
        }
    }

    private fun shiftVtt(input: String, delayMs: Long): String {
        // Hours are optional, and group 3 carries any cue settings after the end time through
        // unchanged.
        val regex = Regex("""((?:\d{1,2}:)?\d{2}:\d{2}\.\d{3})[ \t]*-->[ \t]*((?:\d{1,2}:)?\d{2}:\d{2}\.\d{3})([^\r\n]*)""")
        return regex.replace(input) { m ->
            val startRaw = m.groupValues[1]
            val endRaw = m.groupValues[2]
            // Two colons means the hours form was used, so formatVtt keeps it.
            val startHadHours = startRaw.count { it == ':' } == 2
            val endHadHours = endRaw.count { it == ':' } == 2
            val start = formatVtt(shiftMs(parseVtt(startRaw), delayMs), startHadHours)
            val end = formatVtt(shiftMs(parseVtt(endRaw), delayMs), endHadHours)
            "$start --> $end${m.groupValues[3]}"
        }
    }

    private fun shiftAss(input: String, delayMs: Long): String {
        // The multiline flag lets ^ match each line. Group 1 keeps the "Dialogue:"/"Comment:"
        // prefix and the first field so only the start and end fields change.
        val regex = Regex("""(?m)^((?:Dialogue|Comment):[^,\r\n]*,)(\d+:\d{2}:\d{2}\.\d{2}),(\d+:\d{2}:\d{2}\.\d{2}),""")
        return regex.replace(input) { m ->
            val start = formatAss(shiftMs(parseAss(m.groupValues[2]), delayMs))
            val end = formatAss(shiftMs(parseAss(m.groupValues[3]), delayMs))
            "${m.groupValues[1]}$start,$end,"
        }
    }

    private fun shiftMs(valueMs: Long, delayMs: Long): Long =
        (valueMs + delayMs).coerceAtLeast(0L)

    /**
     * Any field that does not parse as a number yields 0 instead of an error.
     */
    private fun parseSrt(value: String): Long {
        val parts = value.split(':', ',')
        if (parts.size != 4) return 0L
        return ((parts[0].toLongOrNull() ?: return 0L) * 60 +
            (parts[1].toLongOrNull() ?: return 0L)).let { hm ->
            val s = parts[2].toLongOrNull() ?: return 0L
            val ms = parts[3].toLongOrNull() ?: return 0L
            ((hm * 60 + s) * 1000L) + ms
        }
    }

    /**
     * For example, 3723004 ms becomes 01:02:03,004.
     */
    private fun formatSrt(valueMs: Long): String {
        val ms = valueMs % 1000
        val totalSec = valueMs / 1000
        val sec = totalSec % 60
        val totalMin = totalSec / 60
        val min = totalMin % 60
        val h = totalMin / 60
        return String.format(Locale.US, "%02d:%02d:%02d,%03d", h, min, sec, ms)
    }

    private fun parseVtt(value: String): Long {
        val parts = value.split(':', '.')
        return when (parts.size) {
            3 -> {
                val m = parts[0].toLongOrNull() ?: return 0L
                val s = parts[1].toLongOrNull() ?: return 0L
                val ms = parts[2].toLongOrNull() ?: return 0L
                ((m * 60L + s) * 1000L) + ms
            }
            4 -> {
                val h = parts[0].toLongOrNull() ?: return 0L
                val m = parts[1].toLongOrNull() ?: return 0L
                val s = parts[2].toLongOrNull() ?: return 0L
                val ms = parts[3].toLongOrNull() ?: return 0L
                (((h * 60L + m) * 60L + s) * 1000L) + ms
            }
            else -> 0L
        }
    }

    /**
     * Hours appear when the input had them or the shifted value reaches one hour, so "59:59.500"
     * shifted by +1000 becomes "01:00:00.500".
     */
    private fun formatVtt(valueMs: Long, keepHours: Boolean): String {
        val ms = valueMs % 1000
        val totalSec = valueMs / 1000
        val sec = totalSec % 60
        val totalMin = totalSec / 60
        val min = totalMin % 60
        val h = totalMin / 60
        return if (keepHours || h > 0) {
            String.format(Locale.US, "%02d:%02d:%02d.%03d", h, min, sec, ms)
        } else {
            String.format(Locale.US, "%02d:%02d.%03d", min, sec, ms)
        }
    }

    private fun parseAss(value: String): Long {
        // Turning '.' into ':' yields four parts: hours, minutes, seconds and centiseconds.
        val normalized = value.replace('.', ':').split(':')
        if (normalized.size != 4) return 0L
        val h = normalized[0].toLongOrNull() ?: return 0L
        val m = normalized[1].toLongOrNull() ?: return 0L
        val s = normalized[2].toLongOrNull() ?: return 0L
        val cs = normalized[3].toLongOrNull() ?: return 0L
        return (((h * 60L + m) * 60L + s) * 1000L) + (cs * 10L)
    }

    private fun formatAss(valueMs: Long): String {
        // Milliseconds are truncated to centiseconds. A +15 ms shift of 0:00:01.00 gives 1015 ms,
        // which is written as 0:00:01.01. Hours are not zero-padded, matching ASS notation.
        val totalCs = valueMs / 10
        val cs = totalCs % 100
        val totalSec = totalCs / 100
        val sec = totalSec % 60
        val totalMin = totalSec / 60
        val min = totalMin % 60
        val h = totalMin / 60
        return String.format(Locale.US, "%d:%02d:%02d.%02d", h, min, sec, cs)
    }
}
