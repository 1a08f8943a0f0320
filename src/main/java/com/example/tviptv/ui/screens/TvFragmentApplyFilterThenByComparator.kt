/*
 * Breaks ties left by a previous comparator using each item's position in the fragment's
 * channelsAll list, so tied items keep channel-list order.
 */
package com.example.tviptv.ui.screens

import com.example.tviptv.library.LibraryItem

internal class TvFragmentApplyFilterThenByComparator(
    private val prev: Comparator<LibraryItem>,
    private val f: TvFragment
) : Comparator<LibraryItem> {
        override fun compare(a: LibraryItem, b: LibraryItem): Int {
            val c = prev.compare(a, b)
            // Any nonzero result from prev decides alone.
            if (c != 0) return c
            // An item missing from channelsAll gets Int.MAX_VALUE and sorts last, and two missing
            // items compare equal.
            val ia = f.channelsAll.indexOfFirst { it.id == a.id }.let { if (it < 0) Int.MAX_VALUE else it }
            val ib = f.channelsAll.indexOfFirst { it.id == b.id }.let { if (it < 0) Int.MAX_VALUE else it }
            return ia.compareTo(ib)
        }
    }
