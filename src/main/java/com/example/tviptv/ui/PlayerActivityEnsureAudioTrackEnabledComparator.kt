/*
 * Comparator over (group index, track index) pairs in a Media3 Tracks snapshot, ranking each pair
 * by its track format's default selection flag.
 */
package com.example.tviptv.ui

import androidx.media3.common.C
import androidx.media3.common.Tracks
import kotlin.comparisons.compareValues

/** Orders (group, track) pairs so that tracks flagged as default come first. */
internal class PlayerActivityEnsureAudioTrackEnabledComparator<T>(
    private val tracksInlined: Tracks,
) : Comparator<Pair<Int, Int>> {
    /**
     * The operands are swapped, so the order is descending. If o1 is flagged default and o2 is
     * not, the result is negative and o1 sorts first. Equal flags give zero.
     */
    override fun compare(o1: Pair<Int, Int>, o2: Pair<Int, Int>): Int = compareValues(tracksInlined
            .groups[o2.first]
            .getTrackFormat(o2.second)
            .selectionFlags and C.SELECTION_FLAG_DEFAULT, tracksInlined
            .groups[o1.first]
            .getTrackFormat(o1.second)
            .selectionFlags and C.SELECTION_FLAG_DEFAULT)
}
