/*
 * Exposes the startup movie categories setting as a string flow: collecting it collects the
 * upstream preferences flow and maps each snapshot through StartupMovieCategoriesCollector.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class StartupMovieCategoriesFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(
            StartupMovieCategoriesCollector<Preferences>(collector),
        )
    }
}
