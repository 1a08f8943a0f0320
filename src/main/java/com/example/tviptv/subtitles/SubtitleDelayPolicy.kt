/*
 * Pure helpers for a subtitle delay kept within ±5 minutes. `adjust` steps the delay by an amount
 * that grows with key-repeat count, and `format` renders the clamped value for display.
 */
package com.example.tviptv.subtitles

import java.util.Locale

/**
 * Subtitle delay policy: clamping, stepping and display formatting.
 */
object SubtitleDelayPolicy {
    const val BASE_STEP_MS = 250L
    const val MIN_DELAY_MS = -300_000L
    const val MAX_DELAY_MS = 300_000L

    fun clamp(valueMs: Long): Long = valueMs.coerceIn(MIN_DELAY_MS, MAX_DELAY_MS)

    /**
     * Hold-repeat acceleration for fine-grained subtitle sync.
     */
    fun adjust(currentMs: Long, direction: Int, repeatCount: Int = 0): Long {
        // Repeat counts 0–7 step 250 ms, 8–19 step 1 s, and 20 or more step 5 s.
        val accelStep = when {
            repeatCount >= 20 -> 5_000L
            repeatCount >= 8 -> 1_000L
            else -> BASE_STEP_MS
        }
        // A direction of zero counts as positive. For example, 299,000 + 5,000 clamps to 300,000.
        val next = if (direction < 0) currentMs - accelStep else currentMs + accelStep
        return clamp(next)
    }

    fun format(valueMs: Long): String {
        val v = clamp(valueMs)
        val sign = when {
            v > 0L -> "+"
            // This is the Unicode minus sign, not an ASCII hyphen.
            v < 0L -> "−"
            else -> ""
        }
        val abs = kotlin.math.abs(v)
        val m = abs / 60_000L
        val s = (abs % 60_000L) / 1_000L
        val ms = abs % 1_000L
        // For example, −61,250 gives "−01:01.250", and 1,500 gives "+1.500 s".
        return if (m > 0L) {
            String.format(Locale.US, "%s%02d:%02d.%03d", sign, m, s, ms)
        } else {
            String.format(Locale.US, "%s%d.%03d s", sign, s, ms)
        }
    }
}
