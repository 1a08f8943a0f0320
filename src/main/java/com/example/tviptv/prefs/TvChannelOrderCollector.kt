/*
 * Turns each Preferences snapshot into the saved channel id order for one category, read from a
 * key built from categoryId.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class TvChannelOrderCollector(
    private val downstream: FlowCollector<List<Long>>,
    private val categoryId: Long
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key becomes "", which splits into one blank token and yields an empty list.
        val csv = value[AppPrefs.keyTvChannelOrder(categoryId)].orEmpty()
        // Comma-separated ids; keeps only positive ids, first occurrence of each
        val ids = csv.split(',').mapNotNull { it.trim().toLongOrNull() }.filter { it > 0 }.distinct()
        downstream.emit(ids)
    }
}
