/*
 * Saves a channel order string under a key specific to one category; a blank string removes that
 * key instead of storing it.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.MutablePreferences

internal class SetTvChannelOrderAction(
    private val categoryId: Long,
    private val csv: String,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) {
        val k = AppPrefs.keyTvChannelOrder(categoryId)
        if (csv.isBlank()) p.remove(k) else p[k] = csv
    }
}
