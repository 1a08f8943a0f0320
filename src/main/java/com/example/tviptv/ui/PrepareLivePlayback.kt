/*
 * Starts live playback of firstUrl only while token still matches playToken, so a newer play
 * request supersedes it. Failures are logged and shown only if the request is still current.
 * Cancellation is rethrown so that coroutine cancellation still propagates.
 */
package com.example.tviptv.ui

import android.util.Log
import com.example.tviptv.R
import com.example.tviptv.localization.uiText
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun TvPlayerActivity.prepareLivePlayback(
    token: Long,
    firstUrl: String,
    mime: String?
) {
    if (token != playToken) return
    runCatching { startPlayback(firstUrl, mime) }
        .onFailure { error ->
            if (error is CancellationException) throw error
            if (token == playToken) {
                Log.e("TvIptvPlayer", "Could not prepare live playback", error)
                showPlaybackError(uiText(this, R.string.runtime_player_could_not_prepare_channel))
            }
        }
}
