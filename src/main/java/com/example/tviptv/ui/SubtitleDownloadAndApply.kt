/*
 * Downloads the chosen subtitle candidate while a progress dialog is shown. It then remembers the
 * candidate, switches playback to the downloaded URL and toasts the language.
 * CancellationException is rethrown so coroutine cancellation still propagates. Any other error is
 * logged and turned into a toast. The finally block dismisses progress and ends the subtitle UI
 * session after success, failure or an early return.
 */
package com.example.tviptv.ui

import android.util.Log
import com.example.tviptv.R
import com.example.tviptv.localization.uiText
import com.example.tviptv.subtitles.SubtitleCandidate
import java.util.Locale
import java.util.concurrent.CancellationException

internal suspend fun PlayerActivity.downloadAndApplySubtitle(
    results: List<SubtitleCandidate>,
    which: Int
) {
    // which must be a valid index into results, or this throws before any progress is shown.
    val selected = results[which]
    showSubtitleProgress(
        uiText(R.string.runtime_subtitles_17770471),
        uiText(R.string.runtime_downloading_value_subtitle, selected.language.uppercase(Locale.ROOT))
    )
    try {
        val downloadedUrl = subManager.downloadLink(selected)
        // A null or blank link counts as a failure, and the finally block still runs after this
        // return.
        if (downloadedUrl.isNullOrBlank()) {
            toast(uiText(R.string.runtime_subtitle_download_failed_5f613c7d))
            return
        }
        rememberExternalSubtitle(selected, downloadedUrl)
        activateExternalSubtitle(downloadedUrl, selected.language)
        toast(uiText(R.string.runtime_subtitles_value_b27d0423, selected.language.uppercase(Locale.ROOT)))
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        Log.e("TvIptvPlayer", "Subtitle download failed", error)
        toast(subtitleErrorMessage(error, uiText(R.string.runtime_subtitle_download_failed)))
    } finally {
        dismissSubtitleProgress()
        finishSubtitleUiSession()
    }
}
