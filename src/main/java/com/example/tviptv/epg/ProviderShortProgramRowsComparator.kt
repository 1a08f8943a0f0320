/*
 * Orders Pair items by their second Long value, smallest first.
 */
package com.example.tviptv.epg

class ProviderShortProgramRowsComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues(((a as Pair<*, Long>).second), ((b as Pair<*, Long>).second))
    }
}
