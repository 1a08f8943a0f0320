package com.example.tviptv.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.media3.exoplayer.ExoPlayer
import com.example.tviptv.R
import com.example.tviptv.live.DvrEntry
import com.example.tviptv.live.DvrRecordingService
import com.example.tviptv.live.DvrStatus
import com.example.tviptv.live.DvrStore
import com.example.tviptv.localization.uiText
import java.text.DateFormat
import java.util.Calendar
import java.util.Date

class TvPlayerActivity : ResponsiveTvActivity() {

    private lateinit var liveIds: LongArray
    private lateinit var liveTitles: Array<String>
    private lateinit var liveLogos: Array<String>
    private var liveIndex = 0
    private var catchupRequest: CatchupRequest? = null

    private var player: ExoPlayer? = null

    private var reloadLiveAfterChild = false

    private var timeshiftActive = false
    private var externalLiveBufferUrl: String? = null

    private var dvrEnabled: Boolean = true
    var dvrStartInProgress: Boolean = false
    var dvrCountdownStreamId: Long? = null

    /**
     * A foreground live recording is one still recording with no planned end (plannedEndAt of zero
     * or less) on a real stream id. Scheduled recordings carry an end time and so never count
     * here.
     */
    private fun isForegroundLiveRecording(entry: DvrEntry): Boolean = entry.status == DvrStatus.RECORDING && entry.plannedEndAt <= 0L && entry.streamId > 0L

    /**
     * Returns null when the service reports no active recording, when the store has no entry for
     * that id, or when the entry is a scheduled rather than foreground live recording.
     */
    private fun activeForegroundLiveRecording(): DvrEntry? {
        val activeId = DvrRecordingService.activeRecordingId() ?: return null
        return DvrStore.get(this, activeId)?.takeIf(::isForegroundLiveRecording)
    }

    /**
     * Channel changes stay locked both during the start countdown and for the whole of a
     * foreground live recording.
     */
    private fun isDvrChannelLocked(): Boolean = dvrStartInProgress || activeForegroundLiveRecording() != null

    /**
     * An out-of-range index is never switchable. During the countdown, only the counted-down
     * stream is allowed. While recording live, only the recorded stream is allowed. Otherwise any
     * channel is allowed.
     */
    private fun canSwitchTo(index: Int): Boolean {
        val streamId = liveIds.getOrNull(index) ?: return false
        if (dvrStartInProgress) return streamId == dvrCountdownStreamId
        val recording = activeForegroundLiveRecording() ?: return true
        return recording.streamId == streamId
    }

    /**
     * This has a side effect. A stored recording whose service is no longer active is marked
     * FAILED with the current time as its end. Any earlier error text is kept. The lookup then
     * reports no recording.
     */
    private fun activeRecordingForStream(streamId: Long): DvrEntry? {
        val recording = DvrStore.recordingForStream(this, streamId) ?: return null
        if (DvrRecordingService.isActive(recording.id)) return recording
        DvrStore.upsert(
            this,
            recording.copy(
                status = DvrStatus.FAILED,
                endedAt = System.currentTimeMillis(),
                error = recording.error ?: "Recording service is no longer active",
            ),
        )
        return null
    }

    private enum class TimeshiftAction { PAUSE_RESUME, REWIND, FORWARD }

    private fun openMultiview() {
        if (liveIds.isEmpty()) return
        if (isDvrChannelLocked()) {
            toast(uiText(R.string.dvr_channel_locked))
            return
        }
        // The token carries the channel lists and current index to the child activity. The flag
        // makes live playback reload when the user comes back.
        val token = LivePlaybackSessionStore.put(liveIds, liveTitles, liveLogos, liveIndex, null)
        reloadLiveAfterChild = true
        // The player is stopped and emptied so it holds no stream while the multiview screen plays
        // its own.
        player?.stop()
        player?.clearMediaItems()
        startActivity(Intent(this, MultiviewActivity::class.java).putExtra("multiview_session", token))
    }

    private fun showLiveActions() {
        // Catchup playback gets its own action set and never falls through to the live actions.
        catchupRequest?.let { showCatchupActions(it); return }
        val actions = mutableListOf<Pair<String, () -> Unit>>()
        val activeId = DvrRecordingService.activeRecordingId()
        val activeRecording = activeId?.let { DvrStore.get(this, it) }
        when {
            dvrStartInProgress -> actions += uiText(R.string.dvr_cancel_recording) to { recordCatchupStop() }
            activeRecording != null -> {
                actions += uiText(R.string.dvr_stop_recording_title, activeRecording.title) to { stopRecording() }
                // Timeshift controls need all three conditions: a foreground live recording, an
                // active timeshift, and a buffer URL. Otherwise the usual multiview and catchup
                // entries are offered instead.
                if (isForegroundLiveRecording(activeRecording) && timeshiftActive && externalLiveBufferUrl != null) {
                    val playAction = if (player?.isPlaying == true) R.string.timeshift_pause else R.string.timeshift_resume
                    actions += uiText(playAction) to { timeshift(TimeshiftAction.PAUSE_RESUME) }
                    actions += uiText(R.string.timeshift_rewind_30) to { timeshift(TimeshiftAction.REWIND) }
                    actions += uiText(R.string.timeshift_forward_30) to { timeshift(TimeshiftAction.FORWARD) }
                    actions += uiText(R.string.timeshift_go_live) to { goLive() }
                } else {
                    actions += uiText(R.string.multiview) to { openMultiview() }
                    actions += uiText(R.string.catchup_watch) to { openEpgDialog() }
                }
                actions += uiText(R.string.schedule_recording) to { showScheduleSourceDialog() }
            }
            else -> {
                if (dvrEnabled) actions += uiText(R.string.record_program) to { recordProgram() }
                if (dvrEnabled) actions += uiText(R.string.schedule_recording) to { showScheduleSourceDialog() }
                actions += uiText(R.string.multiview) to { openMultiview() }
                actions += uiText(R.string.catchup_watch) to { openEpgDialog() }
            }
        }
        // The recordings list is offered in every state.
        actions += uiText(R.string.dvr_recordings) to { startActivity(Intent(this, DvrRecordingsActivity::class.java)) }
        AlertDialog.Builder(this)
            .setTitle(R.string.live_actions)
            .setItems(actions.map { it.first }.toTypedArray()) { _, which -> actions.getOrNull(which)?.second?.invoke() }
            .showWithAppearance()
    }

    private fun showCatchupActions(archive: CatchupRequest) {
        val exo = player ?: return
        val actions = mutableListOf<Pair<String, () -> Unit>>()
        val activeRecording = DvrRecordingService.activeRecordingId()
            ?.let { DvrStore.get(this, it) }

        when {
            dvrStartInProgress ->
                actions += uiText(R.string.dvr_cancel_recording) to { recordCatchupStop() }
            activeRecording != null -> {
                actions += uiText(R.string.dvr_stop_recording_title, activeRecording.title) to {
                    stopRecording()
                }
                if (isForegroundLiveRecording(activeRecording) && timeshiftActive && externalLiveBufferUrl != null) {
                    val playAction =
                        if (exo.isPlaying) R.string.timeshift_pause else R.string.timeshift_resume
                    actions += uiText(playAction) to { timeshift(TimeshiftAction.PAUSE_RESUME) }
                    actions += uiText(R.string.timeshift_rewind_30) to {
                        timeshift(TimeshiftAction.REWIND)
                    }
                    actions += uiText(R.string.timeshift_forward_30) to {
                        timeshift(TimeshiftAction.FORWARD)
                    }
                } else {
                    // Without live timeshift, these controls act directly on the catchup player.
                    // "Go live" switches back to the current channel.
                    val playAction =
                        if (exo.isPlaying) R.string.timeshift_pause else R.string.timeshift_resume
                    actions += uiText(playAction) to {
                        applyTimeshiftAction(exo, TimeshiftAction.PAUSE_RESUME)
                    }
                    actions += uiText(R.string.timeshift_rewind_30) to {
                        applyTimeshiftAction(exo, TimeshiftAction.REWIND)
                    }
                    actions += uiText(R.string.timeshift_forward_30) to {
                        applyTimeshiftAction(exo, TimeshiftAction.FORWARD)
                    }
                    actions += uiText(R.string.timeshift_go_live) to {
                        switchTo(liveIndex)
                    }
                }
                actions += uiText(R.string.schedule_recording) to {
                    scheduleCatchupRecording()
                }
            }
            else -> {
                val playAction = if (exo.isPlaying) R.string.timeshift_pause else R.string.timeshift_resume
                actions += uiText(playAction) to { applyTimeshiftAction(exo, TimeshiftAction.PAUSE_RESUME) }
                actions += uiText(R.string.timeshift_rewind_30) to { applyTimeshiftAction(exo, TimeshiftAction.REWIND) }
                actions += uiText(R.string.timeshift_forward_30) to { applyTimeshiftAction(exo, TimeshiftAction.FORWARD) }
                actions += uiText(R.string.timeshift_go_live) to { switchTo(liveIndex) }
                if (dvrEnabled) actions += uiText(R.string.record_program) to { recordCatchup(archive) }
            }
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.live_actions)
            .setItems(actions.map { it.first }.toTypedArray()) { _, which ->
                actions.getOrNull(which)?.second?.invoke()
            }
            .showWithAppearance()
    }

    private fun showScheduleSourceDialog() {
        if (!dvrEnabled) {
            toast(uiText(R.string.dvr_disabled))
            return
        }
        val actions = arrayOf(
            uiText(R.string.dvr_schedule_from_epg),
            uiText(R.string.dvr_schedule_exact_time),
            uiText(R.string.dvr_recordings),
        )
        AlertDialog.Builder(this)
            .setTitle(R.string.schedule_recording)
            .setItems(actions) { _, which ->
                when (which) {
                    0 -> openEpgDialog()
                    1 -> showExactDvrSchedule()
                    2 -> startActivity(Intent(this, DvrRecordingsActivity::class.java))
                }
            }
            .showWithAppearance()
    }

    private fun showExactDvrSchedule() {
        val streamId = liveIds.getOrNull(liveIndex) ?: return
        val title = liveTitles.getOrNull(liveIndex) ?: uiText(R.string.runtime_channel)
        val today = Calendar.getInstance()
        // The default start is five minutes from now, rounded down to the minute. For example,
        // 14:03:27 becomes 14:08:00.
        val start = (today.clone() as Calendar).apply {
            add(Calendar.MINUTE, 5)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        DatePickerDialog(
            this,
            { _, year, month, day ->
                start.set(year, month, day)
                showExactStartTimePicker(streamId, title, start)
            },
            start.get(Calendar.YEAR),
            start.get(Calendar.MONTH),
            start.get(Calendar.DAY_OF_MONTH),
        ).also { dialog ->
            dialog.datePicker.minDate = today.timeInMillis - 1_000L
            // The maximum is 365 days ahead, which is 31,536,000,000 ms.
            dialog.datePicker.maxDate = today.timeInMillis + 365L * 24L * 60L * 60L * 1_000L
            dialog.setTitle(uiText(R.string.dvr_choose_recording_date))
        }.show()
    }

    private fun showExactStartTimePicker(streamId: Long, channelTitle: String, start: Calendar) {
        TimePickerDialog(
            this,
            { _, hour, minute ->
                start.set(Calendar.HOUR_OF_DAY, hour)
                start.set(Calendar.MINUTE, minute)
                start.set(Calendar.SECOND, 0)
                start.set(Calendar.MILLISECOND, 0)
                // The start must be more than 15 seconds in the future. Returning here ends the
                // flow without opening the end picker.
                if (start.timeInMillis <= System.currentTimeMillis() + 15_000L) {
                    toast(uiText(R.string.dvr_start_time_must_be_future))
                    return@TimePickerDialog
                }
                // The default end is one hour after the start. Calendar rolls the date, so 23:30
                // gives 00:30 on the next day.
                val defaultEnd = (start.clone() as Calendar).apply { add(Calendar.HOUR_OF_DAY, 1) }
                showExactEndTimePicker(streamId, channelTitle, start, defaultEnd)
            },
            start.get(Calendar.HOUR_OF_DAY),
            start.get(Calendar.MINUTE),
            true,
        ).also { it.setTitle(uiText(R.string.dvr_choose_start_time)) }.show()
    }

    private fun showExactEndTimePicker(
        streamId: Long,
        channelTitle: String,
        start: Calendar,
        end: Calendar,
    ) {
        TimePickerDialog(
            this,
            { _, hour, minute ->
                end.set(Calendar.HOUR_OF_DAY, hour)
                end.set(Calendar.MINUTE, minute)
                end.set(Calendar.SECOND, 0)
                end.set(Calendar.MILLISECOND, 0)
                // An end time at or before the start means the recording runs past midnight.
                if (end.timeInMillis <= start.timeInMillis) {
                    // For example, a start at 23:00 and an end picked at 01:00 gives 01:00 on the
                    // next day, a two-hour recording. Picking the same time as the start gives 24
                    // hours.
                    end.add(Calendar.DAY_OF_MONTH, 1)
                }
                confirmExactDvrSchedule(
                    streamId = streamId,
                    channelTitle = channelTitle,
                    startMs = start.timeInMillis,
                    endMs = end.timeInMillis,
                )
            },
            end.get(Calendar.HOUR_OF_DAY),
            end.get(Calendar.MINUTE),
            true,
        ).also { it.setTitle(uiText(R.string.dvr_choose_end_time)) }.show()
    }

    private fun confirmExactDvrSchedule(
        streamId: Long,
        channelTitle: String,
        startMs: Long,
        endMs: Long,
    ) {
        // The formatter uses the device's default locale and time zone. It is for display only,
        // and the schedule uses the raw millisecond values.
        val formatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
        val zonedStart = formatter.format(Date(startMs))
        val zonedEnd = formatter.format(Date(endMs))
        // The title embeds the formatted start, so two manual recordings on the same channel get
        // distinct titles unless their start times format the same.
        val title = uiText(R.string.dvr_manual_recording_title, channelTitle, zonedStart)
        AlertDialog.Builder(this)
            .setTitle(R.string.schedule_recording)
            .setMessage(
                uiText(
                    R.string.dvr_schedule_confirmation,
                    channelTitle,
                    zonedStart,
                    zonedEnd,
                ),
            )
            .setPositiveButton(R.string.schedule_recording) { _, _ ->
                scheduleDvrRecording(streamId, title, startMs, endMs, exactClockTime = true)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .showWithAppearance()
    }

}
