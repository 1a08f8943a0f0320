package com.example.tviptv.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SubtitleEdgeStyleFlowMapCollector(
    private val downstream: FlowCollector<String>
) : FlowCollector<Preferences> {
    /**
     * Stored text is trimmed and lowercased before the set check, so " Outline " becomes
     * "outline". A missing outline flag gives "outline".
     */
    override suspend fun emit(value: Preferences) {
        // Falls back to the outline flag when the stored edge style is missing or unknown.
        downstream.emit(
            value[AppPrefs.KEY_SUB_EDGE_STYLE]
                ?.trim()
                ?.lowercase()
                ?.takeIf { it in AppPrefs.SUBTITLE_EDGE_STYLES }
                ?: if ((value[AppPrefs.KEY_SUB_OUTLINE] ?: true)) "outline" else "none"
        )
    }
}
