/*
 * Stores a new subtitle delay, reloads the given external subtitle, and reports success or failure
 * in a toast.
 */
package com.example.tviptv.ui

import android.util.Log
import com.example.tviptv.R
import com.example.tviptv.localization.uiText
import com.example.tviptv.subtitles.SubtitleDelayPolicy
import com.example.tviptv.subtitles.SubtitleStore
import java.util.concurrent.CancellationException

internal suspend fun PlayerActivity.saveSubtitleDelayAndReload(existing: String, next: Long): Unit = try {
    // When contentKey is null, nothing is stored, but the subtitle still reloads.
    contentKey?.let { SubtitleStore.updateDelay(this, it, next) }
    activateExternalSubtitle(
        existing,
        currentSubtitleLang,
        true,
    )
    toast(uiText(R.string.runtime_subtitle_synchronization_value_f261b38e, SubtitleDelayPolicy.format(next)))
} catch (e: CancellationException) {
    // Rethrown so that coroutine cancellation is not reported as a subtitle error.
    throw e
} catch (e: Throwable) {
    Log.e("TvIptvPlayer", "Subtitle delay could not be applied", e)
    toast(subtitleErrorMessage(e, uiText(R.string.runtime_subtitle_download_failed)))
} finally {
    // Runs after success, failure and cancellation alike.
    finishSubtitleUiSession()
}
