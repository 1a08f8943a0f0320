/*
 * Maps a Preferences flow to the Osub password by routing each collection through a new
 * OsubPassCollector.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class OsubPassFlow(private val upstream: Flow<Preferences>) : Flow<String> { override suspend fun collect(collector: FlowCollector<String>) { upstream.collect(OsubPassCollector(collector)) } }
