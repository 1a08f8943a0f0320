/*
 * Exposes a Preferences flow as a Boolean flow; each collect subscribes upstream through
 * MediaCategorySetupDoneMappedCollector, emitting once per snapshot.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MediaCategorySetupDoneMappedFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(MediaCategorySetupDoneMappedCollector(collector))
    }
}
