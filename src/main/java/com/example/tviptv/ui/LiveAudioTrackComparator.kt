/*
 * Orders audio track candidates so that tracks whose format has the default selection flag (bit 1)
 * come first. Each element must be a Pair of group index and track index into tracks, or the casts
 * throw.
 */
package com.example.tviptv.ui

import androidx.media3.common.Tracks
import kotlin.comparisons.compareValues

class LiveAudioTrackComparator<T>(internal val tracks: Tracks) : Comparator<T> {
    override fun compare(first: T, second: T): Int {
        val (secondGroup, secondTrack) = second as Pair<*, *>
        val secondDefault = tracks.groups[(secondGroup as Number).toInt()]
            .getTrackFormat((secondTrack as Number).toInt()).selectionFlags and 1
        val (firstGroup, firstTrack) = first as Pair<*, *>
        val firstDefault = tracks.groups[(firstGroup as Number).toInt()]
            .getTrackFormat((firstTrack as Number).toInt()).selectionFlags and 1
        // The arguments are swapped so that a flagged track (1) sorts before an unflagged one (0).
        return compareValues(secondDefault, firstDefault)
    }
}
