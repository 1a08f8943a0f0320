/*
 * Forwards the stored subtitle text color downstream after passing it through
 * AppPrefs.normalizeSubtitleTextColor.
 */
package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SubtitleTextColorFlowCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    public override suspend fun emit(value: Preferences) {
        // An unset key reaches the normalizer as null.
        collector.emit(AppPrefs.normalizeSubtitleTextColor(value[AppPrefs.KEY_SUB_TEXT_COLOR]))
    }
}
