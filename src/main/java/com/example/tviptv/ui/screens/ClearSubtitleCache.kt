/*
 * Deletes the subtitle folders under app files and cache storage, clears SubtitleStore, then shows
 * a confirmation toast.
 */
package com.example.tviptv.ui.screens

import com.example.tviptv.R
import com.example.tviptv.localization.uiText
import com.example.tviptv.subtitles.SubtitleStore
import java.io.File

internal suspend fun SettingsFragment.clearSubtitleCache() {
    val ctx = context ?: return
    // runCatching swallows any exception from the deletions or the store clear, so the toast still
    // appears even if cleanup stops partway.
    runCatching {
        File(ctx.filesDir, "subtitles").deleteRecursively()
        File(ctx.cacheDir, "subtitles").deleteRecursively()
        File(ctx.cacheDir, "subtitles_shift").deleteRecursively()
        SubtitleStore.clear(ctx)
    }
    toast(uiText(R.string.runtime_subtitle_cache_cleared_111c17b9))
}
