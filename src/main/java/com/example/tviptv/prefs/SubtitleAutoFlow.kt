/*
 * Exposes the subtitle auto flag as a boolean flow by collecting the upstream preferences flow and
 * routing each snapshot through SubtitleAutoCollector.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SubtitleAutoFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(
            SubtitleAutoCollector<Preferences>(collector),
        )
    }
}
