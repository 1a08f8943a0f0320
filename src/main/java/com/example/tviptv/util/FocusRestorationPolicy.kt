/*
 * Picks the row to refocus: the preferred id's index, else the fallback clamped into range, or -1
 * when the list is empty.
 */
package com.example.tviptv.util

object FocusRestorationPolicy {
    fun targetIndex(stableIds: List<String>, preferredId: String, fallback: Int = 0): Int {
        if (stableIds.isEmpty()) return -1
        val preferredIndex = stableIds.indexOf(preferredId).takeIf { it >= 0 } ?: fallback
        return preferredIndex.coerceIn(stableIds.indices)
    }
}
