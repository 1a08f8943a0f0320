/*
 * Saves a new EPG time offset and applies it to the open guide and the current channel's status
 * text, then confirms it with a toast. The offset is stored before any formatting so that every
 * lookup below uses the new minutes.
 */
package com.example.tviptv.ui

import android.content.Context
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.localization.uiText
import com.example.tviptv.ui.util.EpgTimeOffsetDialog
import com.example.tviptv.xtream.EpgTimeFormatter

internal suspend fun TvPlayerActivity.applyEpgTimeOffset(minutes: Int) {
    val context: Context = this
    AppPrefs.setEpgTimeShiftMinutes(context, minutes)
    epgOffsetMinutes = minutes
    // The guide is rebound from cached EPG only, and only while the overlay shows and guideIndex
    // is valid.
    if (overlayVisible() && guideIndex in liveIds.indices) {
        epgCache[liveIds[guideIndex]]?.let { bindGuideEpg(it) }
    }
    val shiftedEntries = liveIds.getOrNull(liveIndex)?.let { epgCache[it] }.orEmpty()
    val shiftedNow = EpgTimeFormatter.selectNowNext(shiftedEntries, epgOffsetMinutes).now
    val liveLabel = uiText(this, R.string.runtime_now)
    // Keeps the text after the "now" label prefix. A missing programme, blank text or "-" falls
    // back to the live TV label.
    activeProgramStatus = shiftedNow?.let {
        EpgTimeFormatter.formatPrefixed(
            liveLabel,
            it,
            epgOffsetMinutes,
            noTitleLabel = uiText(this, R.string.runtime_no_title_parentheses),
        ).removePrefix("$liveLabel:").trim().takeIf { it.isNotBlank() && it != "-" }
            ?: uiText(this, R.string.runtime_live_tv)
    } ?: uiText(this, R.string.runtime_live_tv)
    toast(uiText(this, R.string.runtime_epg_time_offset_value_2511c756, EpgTimeOffsetDialog.format(context, minutes)))
}
