/*
 * Runs a three-second on-screen countdown, resolves the channel's stream address from the stored
 * credentials, saves a RECORDING entry in DvrStore, stops local playback, and passes the stream
 * and its fallback sources to DvrRecordingService before waiting in awaitRecordingPlayback. Local
 * flags record how far it got. A cancellation before the service starts marks the entry CANCELLED
 * and may resume live playback, while any other error marks it FAILED. The finally block clears
 * the activity's DVR start state and hides the countdown.
 */
package com.example.tviptv.ui

import android.view.View
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.live.DvrEntry
import com.example.tviptv.live.DvrRecordingService
import com.example.tviptv.live.DvrStatus
import com.example.tviptv.live.DvrStore
import com.example.tviptv.localization.uiText
import com.example.tviptv.player.LiveStreamCandidates
import com.example.tviptv.providers.ProviderAccountsStore
import com.example.tviptv.providers.ProviderType
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

/**
 * Counts down, then starts a DVR recording of the current live channel.
 * Aborts quietly if the user switches channel in the meantime.
 */
internal suspend fun TvPlayerActivity.toggleRecordingCoroutine(channelToken: Long, streamId: Long, title: String) {
    // The catch blocks read these values to decide what to roll back.
    var recordingId: String? = null
    var recordingUrl = ""
    var playerHasBeenReplaced = false
    var playbackSources = emptyList<String>()
    var serviceStarted = false
    try {
        for (seconds in 3 downTo 1) {
            // A different switchToken, or a different stream at liveIndex, means the channel
            // changed. The function then returns without storing anything, and finally still
            // resets the DVR state.
            if (channelToken != switchToken || liveIds.getOrNull(liveIndex) != streamId) return
            b.tvDvrCountdown.text = uiText(R.string.dvr_countdown, seconds)
            b.tvDvrCountdown.visibility = View.VISIBLE
            delay(1_000)
        }
        b.tvDvrCountdown.text = uiText(R.string.dvr_preparing)
        // Missing credentials throw here. recordingId is still null, so the failure branch leaves
        // DvrStore untouched.
        val creds = AppPrefs.credsFlow(this).first() ?: error(uiText(R.string.runtime_not_logged_in_53802e67))
        val repository = ServiceLocator.getXtreamRepository(this, creds)
        val url = repository.liveUrl(streamId) ?: error(uiText(R.string.runtime_channel_address_could_not_be_loaded))
        recordingUrl = url
        // Checked again because the credential and URL lookups suspended.
        if (channelToken != switchToken || liveIds.getOrNull(liveIndex) != streamId) return
        // The local timeshift proxy URL is not usable as a recording source.
        val currentMediaUrl = player?.currentMediaItem
            ?.localConfiguration
            ?.uri
            ?.toString()
            ?.takeUnless { it.startsWith("http://127.0.0.1:") }
        // The playing URL comes first, then the provider candidates. distinct drops repeats, so a
        // current URL equal to url appears once.
        playbackSources = buildList {
            if (!currentMediaUrl.isNullOrBlank()) add(currentMediaUrl)
            addAll(
                if (ProviderAccountsStore.activeProviderTypeNow(this@toggleRecordingCoroutine) == ProviderType.XTREAM) {
                    LiveStreamCandidates.candidates(url)
                } else {
                    listOf(url)
                },
            )
        }.distinct()
        val id = UUID.randomUUID().toString()
        recordingId = id
        DvrStore.upsert(
            this,
            DvrEntry(
                id = id,
                streamId = streamId,
                title = title,
                providerScope = ProviderAccountsStore.activeScopeNow(this@toggleRecordingCoroutine),
                filePath = "",
                startedAt = System.currentTimeMillis(),
                0L,
                0L,
                0L,
                status = DvrStatus.RECORDING,
            ),
        )
        // From here the live player is emptied, so the error branches replay recordingUrl to
        // restore the channel.
        stopTimeshiftBuffer()
        player?.stop()
        player?.clearMediaItems()
        playerHasBeenReplaced = true
        // The service is started 700 ms after the player stops.
        delay(700)
        DvrRecordingService.start(
            this@toggleRecordingCoroutine,
            id,
            url,
            title,
            streamId,
            candidates = playbackSources,
        )
        // Once this is set, cancellation no longer marks the entry CANCELLED or resumes playback.
        // The service holds the recording.
        serviceStarted = true
        b.tvRecordingIndicator.visibility = View.VISIBLE
        b.tvDvrCountdown.visibility = View.GONE
        toast(uiText(R.string.dvr_recording_started))
        awaitRecordingPlayback(id, url, channelToken)
    } catch (cancelled: CancellationException) {
        if (!serviceStarted) {
            // NonCancellable lets the suspending store calls finish even though this coroutine is
            // already cancelled.
            withContext(NonCancellable) {
                recordingId?.let { id ->
                    DvrStore.get(this@toggleRecordingCoroutine, id)?.let { stored ->
                        DvrStore.upsert(
                            this@toggleRecordingCoroutine,
                            stored.copy(
                                status = DvrStatus.CANCELLED,
                                finishedAt = System.currentTimeMillis(),
                            ),
                        )
                    }
                }
                // Playback only resumes when the activity stays open, the player was cleared, and
                // no channel switch happened.
                if (!isFinishing && playerHasBeenReplaced && channelToken == switchToken && recordingUrl.isNotBlank()) {
                    play(recordingUrl)
                }
            }
        }
        // Rethrowing keeps the cancellation propagating to the caller's scope.
        throw cancelled
    } catch (t: Throwable) {
        // This branch also runs after the service started, for example when awaitRecordingPlayback
        // throws. The stored message is cut to 240 characters.
        recordingId?.let { id ->
            DvrStore.get(this, id)?.let { failed ->
                DvrStore.upsert(
                    this,
                    failed.copy(
                        status = DvrStatus.FAILED,
                        error = t.message?.take(240),
                        finishedAt = System.currentTimeMillis(),
                    ),
                )
            }
        }
        b.tvRecordingIndicator.visibility = View.GONE
        toast(t.message ?: uiText(R.string.dvr_status_failed))
        // Unlike the cancellation path, this branch does not check isFinishing before replaying.
        if (playerHasBeenReplaced && channelToken == switchToken && recordingUrl.isNotBlank()) {
            play(recordingUrl)
        }
    } finally {
        dvrStartInProgress = false
        dvrCountdownStreamId = null
        dvrCountdownJob = null
        b.tvDvrCountdown.visibility = View.GONE
    }
}
