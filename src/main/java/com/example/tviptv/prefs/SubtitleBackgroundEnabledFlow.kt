/*
 * Exposes the subtitle background enabled flag as a boolean flow by collecting upstream
 * preferences and routing each snapshot through SubtitleBackgroundEnabledCollector.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SubtitleBackgroundEnabledFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(
            SubtitleBackgroundEnabledCollector<Preferences>(collector),
        )
    }
}
