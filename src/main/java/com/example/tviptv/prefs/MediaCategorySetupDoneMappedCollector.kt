/*
 * Forwards the media category setup flag from each Preferences snapshot downstream, so a missing
 * key reads as false, meaning not done.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class MediaCategorySetupDoneMappedCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val p = value
        downstream.emit(p[AppPrefs.KEY_MEDIA_CATEGORY_SETUP_DONE] ?: false)
    }
}
