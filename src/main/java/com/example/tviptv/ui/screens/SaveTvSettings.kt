/*
 * Reads the TV settings form, clamps its numeric fields, and saves the UI, EPG shift, live
 * playback, DVR and decoder preferences. Turning DVR off also cancels scheduled recordings and
 * tries to stop an active one. Clamped values are written back to the fields, so the form shows
 * what was stored.
 */
package com.example.tviptv.ui.screens

import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.live.DvrRecordingService
import com.example.tviptv.live.DvrScheduler
import com.example.tviptv.live.DvrStatus
import com.example.tviptv.live.DvrStore
import com.example.tviptv.localization.uiText
import com.example.tviptv.player.PlayerRuntimeSettings
import kotlin.ranges.coerceIn

internal suspend fun SettingsFragment.saveTvSettings(
    liveBufferProfiles: List<Pair<String, String>>,
    decoderModeItems: List<Pair<PlayerRuntimeSettings.DecoderMode, String>>
) {
    val ctx = context ?: return
    // Falls back to "stable" when the spinner position has no matching profile.
    val bufferProfile = liveBufferProfiles
        .getOrNull(b.spLiveBuffer.selectedItemPosition)
        ?.first
        ?: "stable"
    // Blank or non-numeric input gives 3. For example, "12" is clamped to 7 and "-2" to 0.
    val maxRetries = b.etMaxRetries.text.toString().trim().toIntOrNull()?.coerceIn(0, 7) ?: 3

    // Big font flag is stored as 1 / 0
    AppPrefs.saveTvUi(
        ctx,
        b.cbTvShowEpg.isChecked,
        b.cbTvShowLogo.isChecked,
        b.cbTvCompact.isChecked,
        if (b.cbTvBigFont.isChecked) 1 else 0
    )
    // The shift is limited to one day either way. For example, "2000" becomes 1440 and blank input
    // becomes 0.
    val epgTimeShiftMinutes = b.etEpgTimeShiftMinutes.text.toString().trim()
        .toIntOrNull()
        ?.coerceIn(-1440, 1440)
        ?: 0
    AppPrefs.setEpgTimeShiftMinutes(ctx, epgTimeShiftMinutes)
    AppPrefs.saveLivePlayback(
        ctx,
        bufferProfile,
        maxRetries,
        b.cbLastChannelToggle.isChecked
    )
    AppPrefs.setDvrEnabled(ctx, b.cbDvrEnabled.isChecked)
    if (!b.cbDvrEnabled.isChecked) {
        DvrStore.list(ctx)
            .filter { it.status == DvrStatus.SCHEDULED }
            .forEach { DvrScheduler.cancel(ctx, it.id) }
        // A failure to stop is ignored, so saving still completes.
        DvrRecordingService.activeRecordingId()?.let { activeId ->
            runCatching { DvrRecordingService.stop(ctx, activeId) }
        }
    }
    PlayerRuntimeSettings.setDecoderMode(
        ctx,
        decoderModeItems.getOrNull(b.spDecoderMode.selectedItemPosition)?.first
            ?: PlayerRuntimeSettings.DecoderMode.AUTO
    )
    b.etMaxRetries.setText(maxRetries.toString())
    b.etEpgTimeShiftMinutes.setText(epgTimeShiftMinutes.toString())
    toast(uiText(R.string.runtime_saved_tv_settings_2597b882))
}
