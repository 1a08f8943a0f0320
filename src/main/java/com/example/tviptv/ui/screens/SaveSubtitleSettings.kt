/*
 * Reads subtitle style and cache fields from the settings form and uses a default for any field
 * that is blank or not a number. Each number is then clamped to a fixed range, and the style and
 * cache limits are stored through AppPrefs. Subtitle cleanup is rescheduled afterwards, and the
 * clamped values are written back into the fields.
 */
package com.example.tviptv.ui.screens

import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.localization.uiText
import com.example.tviptv.sync.SyncScheduler

internal suspend fun SettingsFragment.saveSubtitleSettings(
    subtitleTextColors: List<Pair<String, String>>,
    subtitleEdgeStyles: List<Pair<String, String>>
) {
    val ctx = context ?: return
    // Input such as "abc" or an empty field parses to null, so padding becomes 6; the range check
    // comes later.
    val padding = b.etSubPaddingPct.text?.toString()?.trim()?.toIntOrNull() ?: 6
    val delayMs = b.etSubDelayMs.text?.toString()?.trim()?.toIntOrNull() ?: 0
    val bgOpacity = b.etSubBackgroundOpacityPct.text?.toString()?.trim()?.toIntOrNull() ?: 75
    val bgOn = b.cbSubBackground.isChecked

    val cacheDays = b.etSubCacheDays.text?.toString()?.trim()?.toIntOrNull() ?: 30
    val cacheMaxMb = b.etSubCacheMaxMb.text?.toString()?.trim()?.toIntOrNull() ?: 200
    val safePadding = padding.coerceIn(0, 20)
    // Delay is limited to plus or minus 300 seconds, so 500000 is stored as 300000.
    val safeDelayMs = delayMs.coerceIn(-300_000, 300_000)
    val safeBgOpacity = bgOpacity.coerceIn(0, 100)
    val safeCacheDays = cacheDays.coerceIn(1, 365)
    val safeCacheMaxMb = cacheMaxMb.coerceIn(10, 2048)
    // Spinner positions that fall outside the option lists fall back to "white" and "outline".
    val selectedTextColor = subtitleTextColors.getOrNull(b.spSubTextColor.selectedItemPosition)?.first ?: "white"
    val selectedEdgeStyle = subtitleEdgeStyles.getOrNull(b.spSubEdgeStyle.selectedItemPosition)?.first ?: "outline"
    AppPrefs.saveSubtitleStyle(
        ctx,
        outline = selectedEdgeStyle == "outline",
        paddingPct = safePadding,
        delayMs = safeDelayMs,
        backgroundEnabled = bgOn,
        backgroundOpacityPct = safeBgOpacity,
        textColor = selectedTextColor,
        edgeStyle = selectedEdgeStyle,
        bold = b.cbSubBold.isChecked
    )
    AppPrefs.saveSubtitleCache(ctx, safeCacheDays, safeCacheMaxMb)
    // Runs after the cache limits are saved, so rescheduling happens with the new days and size
    // already stored.
    SyncScheduler.scheduleSubtitleCleanup(ctx)

    // Refresh the fields so the displayed values reflect what was actually saved.
    b.etSubPaddingPct.setText(safePadding.toString())
    b.etSubDelayMs.setText(safeDelayMs.toString())
    b.etSubBackgroundOpacityPct.setText(safeBgOpacity.toString())
    b.etSubCacheDays.setText(safeCacheDays.toString())
    b.etSubCacheMaxMb.setText(safeCacheMaxMb.toString())
    toast(uiText(R.string.runtime_saved_subtitle_settings_a1055973))
}
