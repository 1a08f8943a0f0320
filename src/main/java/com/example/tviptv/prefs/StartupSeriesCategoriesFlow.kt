/*
 * Exposes the startup series categories setting as a string flow: collecting it collects the
 * upstream preferences flow and maps each snapshot through StartupSeriesCategoriesCollector.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class StartupSeriesCategoriesFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(
            StartupSeriesCategoriesCollector<Preferences>(collector),
        )
    }
}
