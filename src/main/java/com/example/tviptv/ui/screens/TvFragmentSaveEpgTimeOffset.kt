/*
 * Saves a new EPG time offset, applies it to the fragment, rebuilds the cached row text and
 * redraws the visible rows.
 */
package com.example.tviptv.ui.screens

import android.content.Context
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.localization.uiText
import com.example.tviptv.ui.util.EpgTimeOffsetDialog

private suspend fun TvFragment.saveEpgTimeOffset(ctx: Context, minutes: Int) {
        AppPrefs.setEpgTimeShiftMinutes(ctx, minutes)
        // The in-memory value is updated along with the one in AppPrefs.
        epgShiftMinutes = minutes
        // Re-render cached EPG lines with new offset.
        for ((id, listings) in epgListingsById) {
            epgTextById[id] = localizedEpgRowLine(listings)
        }
        // Rows are resubmitted only after every cached line has been rebuilt.
        submitVisibleRows()
        // The toast shows the saved minutes as formatted by EpgTimeOffsetDialog.
        toast(uiText(this, R.string.runtime_epg_time_offset_value_2511c756, EpgTimeOffsetDialog.format(requireContext(), minutes)))
    }
