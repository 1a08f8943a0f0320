/*
 * Sorts category names containing more hot words first, counting substring matches in each
 * lowercased name; equal counts return zero.
 */
package com.example.tviptv.catalog

import com.example.tviptv.db.CategoryEntity

/** Mais palavras quentes no nome = categoria ordenada primeiro. */
internal class HotWordCountComparator<T>(
    private val hotWords: List<String>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val na = (a as CategoryEntity).name.lowercase()
        val nb = (b as CategoryEntity).name.lowercase()
        val ca = hotWords.count { na.contains(it) }
        val cb = hotWords.count { nb.contains(it) }
        // Arguments swapped to put higher counts first: counts 2 and 1 give a negative result, so
        // a sorts first.
        return cb compareTo ca
    }
}
