/*
 * Resumes a pending play request only if playToken still equals its token. It then passes the
 * subtitle through applySubtitleDelayIfNeeded and starts the media with the adjusted subtitle URL.
 */
package com.example.tviptv.ui

internal suspend fun PlayerActivity.playAfterSubtitleDelay(
    token: Long,
    subtitleUrl: String?,
    firstUrl: String,
    mime: String?,
    subtitleLang: String?,
    resumePositionMs: Long?,
    resumePlayWhenReady: Boolean?
) {
    // A newer play request supersedes this one
    if (token != playToken) return

    val delayedSubtitleUrl = applySubtitleDelayIfNeeded(subtitleUrl)
    startPlaybackMedia(
        firstUrl,
        mime,
        delayedSubtitleUrl,
        subtitleLang,
        resumePositionMs,
        resumePlayWhenReady
    )
}
