package com.example.tviptv.sync

import kotlin.ranges.coerceAtLeast

/**
 * Matched Discovery rails are rebuilt only when the backfill offset crosses into a new block of
 * [RAIL_REFRESH_INTERVAL_CATEGORIES] categories, and never once the last category is reached.
 */
object ProviderBackfillRefreshPolicy {
    const val RAIL_REFRESH_INTERVAL_CATEGORIES = 12

    fun shouldRefreshMatchedRails(
        previousOffset: Int,
        nextOffset: Int,
        totalCategories: Int,
    ): Boolean {
        // No refresh without categories, without forward progress, or once the offset reaches the
        // end.
        if (totalCategories <= 0 || nextOffset <= previousOffset || nextOffset >= totalCategories) return false
        // With blocks of 12, offsets 10→13 cross from block 0 to 1 (refresh), but 13→20 stay in
        // block 1.
        val previousBucket = previousOffset.coerceAtLeast(0) / RAIL_REFRESH_INTERVAL_CATEGORIES
        val nextBucket = nextOffset.coerceAtLeast(0) / RAIL_REFRESH_INTERVAL_CATEGORIES
        return nextBucket > previousBucket
    }
}
