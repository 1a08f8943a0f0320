/*
 * Maps a Preferences flow to the Osub API key by routing each collection through a new
 * OsubApiKeyCollector.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class OsubApiKeyFlow(private val upstream: Flow<Preferences>) : Flow<String> { override suspend fun collect(collector: FlowCollector<String>) { upstream.collect(OsubApiKeyCollector(collector)) } }
