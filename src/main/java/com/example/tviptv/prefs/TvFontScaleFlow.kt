/*
 * Adapts a Preferences flow into an Int flow: each collect call subscribes to upstream and wraps
 * the caller in a TvFontScaleCollector.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TvFontScaleFlow(
    private val upstream: Flow<Preferences>
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(TvFontScaleCollector(collector))
    }
}
