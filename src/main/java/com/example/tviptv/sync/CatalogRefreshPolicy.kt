/*
 * Decides whether a catalog refresh is due against a fixed 48-hour interval, and treats a missing
 * or non-positive last refresh time as due.
 */
package com.example.tviptv.sync

import java.util.concurrent.TimeUnit

import kotlin.ranges.coerceIn

/** Pure due-time math for background catalog refresh decisions. */
object CatalogRefreshPolicy {
    const val INTERVAL_HOURS = 48L
    val intervalMs: Long = TimeUnit.HOURS.toMillis(INTERVAL_HOURS)

    fun isDue(
        lastSuccessfulRefreshMs: Long,
        nowMs: Long,
        earlyToleranceMs: Long = 0L,
    ): Boolean {
        if (lastSuccessfulRefreshMs <= 0L) return true
        if (nowMs < lastSuccessfulRefreshMs) return false
        // Clamping keeps the due threshold between 0 and 48 hours; for example, a 1-hour tolerance
        // makes a refresh due 47 hours after the last one.
        val tolerance = earlyToleranceMs.coerceIn(0L, intervalMs)
        return nowMs - lastSuccessfulRefreshMs >= intervalMs - tolerance
    }
}
