/*
 * Splits a rail of items into fixed-size pages and returns a clamped window for one page, with
 * navigation flags and 1-based item numbers.
 */
package com.example.tviptv.ui.navigation

object RailPagingPolicy {
    const val PAGE_SIZE = 20

    data class Window(
        val page: Int,
        val pageCount: Int,
        val startIndex: Int,
        val endIndexExclusive: Int,
        val totalItems: Int
    ) {
        val hasPrevious: Boolean get() = page > 0
        val hasNext: Boolean get() = page + 1 < pageCount
        /**
         * An empty rail reports 0 here rather than 1, matching a lastVisibleNumber of 0.
         */
        val firstVisibleNumber: Int get() = if (totalItems == 0) 0 else startIndex + 1
        val lastVisibleNumber: Int get() = endIndexExclusive
    }

    fun window(totalItems: Int, requestedPage: Int, pageSize: Int = PAGE_SIZE): Window {
        val total = totalItems.coerceAtLeast(0)
        val size = pageSize.coerceAtLeast(1)
        // This is ceiling division, so 45 items at size 20 give 3 pages. An empty rail still
        // counts one page so the clamp range below stays valid.
        val count = if (total == 0) 1 else ((total + size - 1) / size)
        // Out-of-range pages are clamped, so page 7 of 3 becomes page 2 and covers indices 40
        // until 45.
        val page = requestedPage.coerceIn(0, count - 1)
        val start = (page * size).coerceAtMost(total)
        val end = (start + size).coerceAtMost(total)
        return Window(
            page = page,
            pageCount = count,
            startIndex = start,
            endIndexExclusive = end,
            totalItems = total
        )
    }
}
