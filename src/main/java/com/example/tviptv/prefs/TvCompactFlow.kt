/*
 * Adapts a Preferences flow into a Boolean flow: each collect call subscribes to upstream and
 * wraps the caller in a TvCompactCollector.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TvCompactFlow(
    private val upstream: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(TvCompactCollector(collector))
    }
}
