/*
 * Restarts playback on nextUrl at the snapshot's position, carrying over the delay-adjusted
 * subtitle URL and the current subtitle language.
 */
package com.example.tviptv.ui

internal suspend fun PlayerActivity.restartPlaybackOnCandidate(
    nextUrl: String,
    resume: PlayerActivity.PlaybackResumeSnapshot,
): Unit = startPlaybackMedia(
    nextUrl,
    null,
    applySubtitleDelayIfNeeded(currentSubtitleUrl),
    currentSubtitleLang,
    resume.positionMs,
    true,
)
