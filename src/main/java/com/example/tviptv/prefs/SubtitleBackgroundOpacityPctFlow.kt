/*
 * Exposes subtitle background opacity as an integer flow by collecting upstream preferences and
 * routing each snapshot through SubtitleBackgroundOpacityPctCollector.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SubtitleBackgroundOpacityPctFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(
            SubtitleBackgroundOpacityPctCollector<Preferences>(collector),
        )
    }
}
