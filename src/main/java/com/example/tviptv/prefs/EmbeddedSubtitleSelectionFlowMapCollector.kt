/*
 * For each Preferences snapshot, reads the per-content key built from contentKey and emits its
 * value, emitting null instead of skipping when nothing is stored.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class EmbeddedSubtitleSelectionFlowMapCollector(
    private val downstream: FlowCollector<String?>,
    private val contentKey: String,
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        downstream.emit(value[AppPrefs.keyEmbeddedSubSel(contentKey)])
    }
}
