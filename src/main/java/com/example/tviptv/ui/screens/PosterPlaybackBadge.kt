/*
 * Turns saved playback positions into a resume percentage and shows one poster badge state:
 * locked, watched, or in progress with a progress bar. progressByKey keeps only the entries that
 * progressPercent counts as partway through, keyed by entry key. bind then takes such a percent
 * together with the locked and watched flags.
 */
package com.example.tviptv.ui.screens

import android.content.Context
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.isVisible
import com.example.tviptv.R
import com.example.tviptv.library.ContinueEntry
import com.example.tviptv.localization.uiText

object PosterPlaybackBadge {
    fun progressByKey(entries: List<ContinueEntry>): Map<String, Int> =
        entries.mapNotNull { entry ->
            progressPercent(entry)?.let { entry.key to it }
        }.toMap()

    // In progress only past the first and before the last 30 seconds.
    fun progressPercent(entry: ContinueEntry): Int? {
        val duration = entry.durationMs
        val position = entry.positionMs
        // For a 600,000 ms item, only positions from 30,000 ms up to but not including 570,000 ms
        // count. A zero or negative duration returns null before the division below.
        if (duration <= 0L || position < 30_000L || position >= duration - 30_000L) return null
        // 45,000 of 600,000 gives 7. A very long item can round down to 0, so the result is
        // clamped to 1..99 and never shows 0% or 100%.
        return ((position * 100L) / duration).toInt().coerceIn(1, 99)
    }

    fun bind(
        context: Context,
        badge: TextView,
        progressBar: ProgressBar,
        locked: Boolean,
        watched: Boolean,
        progressPercent: Int?
    ): String? {
        // Locked wins over watched, and either flag suppresses the progress.
        val inProgress = progressPercent.takeUnless { locked || watched }
        val label = when {
            locked -> uiText(context, R.string.runtime_locked_upper)
            watched -> "✓ ${uiText(context, R.string.runtime_watched_upper)}"
            inProgress != null -> {
                val resume = uiText(context, R.string.timeshift_resume)
                    .uppercase()
                "▶ $resume $inProgress%"
            }
            else -> null
        }
        badge.text = label.orEmpty()
        badge.isVisible = label != null
        // With nothing in progress, the bar is set to 0 and hidden, so a reused view never keeps
        // an earlier value.
        progressBar.progress = inProgress ?: 0
        progressBar.isVisible = inProgress != null
        return label
    }
}
