/*
 * Plans DVR recordings. A requested window is checked, padded and tested for overlap with
 * scheduled or running entries, then stored as a SCHEDULED entry before a start trigger is armed.
 * The trigger is preferably an exact wake-up alarm that sends a broadcast to DvrAlarmReceiver. If
 * the alarm cannot be set, it falls back to a delayed unique WorkManager job running
 * DvrStartWorker, and both are keyed by the recording id. The same Data keys carry the parameters
 * into the alarm intent extras and the worker input. reschedulePending rebuilds triggers from
 * stored entries, and cancel removes both triggers, marks the entry cancelled and stops a running
 * recording.
 */
package com.example.tviptv.live

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.example.tviptv.R
import com.example.tviptv.providers.ProviderAccountsStore
import java.util.UUID
import java.util.concurrent.TimeUnit

object DvrScheduler {
    /**
     * Padding added before the start and after the end by schedule; scheduleExact uses zero
     * instead.
     */
    private const val START_EARLY_MS = 30_000L
    private const val END_LATE_MS = 30_000L

    /**
     * Keys shared by the WorkManager input Data, the alarm intent extras and DvrStartWorker, so
     * the three must stay in step.
     */
    const val KEY_ID = "id"
    const val KEY_STREAM_ID = "stream_id"
    const val KEY_TITLE = "title"
    const val KEY_PROVIDER_SCOPE = "provider_scope"
    const val KEY_END_AT = "end_at"

    fun schedule(
        context: Context,
        streamId: Long,
        title: String,
        startAt: Long,
        endAt: Long,
    ): String = scheduleInternal(
        context = context,
        streamId = streamId,
        title = title,
        startAt = startAt,
        endAt = endAt,
        startPaddingMs = START_EARLY_MS,
        endPaddingMs = END_LATE_MS,
    )

    /**
     * Schedules a recording without add-on padding.
     */
    fun scheduleExact(
        context: Context,
        streamId: Long,
        title: String,
        startAt: Long,
        endAt: Long,
    ): String = scheduleInternal(
        context = context,
        streamId = streamId,
        title = title,
        startAt = startAt,
        endAt = endAt,
        startPaddingMs = 0L,
        endPaddingMs = 0L,
    )

    private fun scheduleInternal(
        context: Context,
        streamId: Long,
        title: String,
        startAt: Long,
        endAt: Long,
        startPaddingMs: Long,
        endPaddingMs: Long,
    ): String {
        // Both checks run before anything is stored, so a bad request leaves no entry or trigger
        // behind.
        if (streamId <= 0) throw IllegalArgumentException("A valid channel is required")
        if (endAt <= startAt) throw IllegalArgumentException("Recording end must be after its start")
        val id = UUID.randomUUID().toString()
        val scope = ProviderAccountsStore.activeScopeNow(context)
        // The start moves earlier by the padding but never into the past; with startAt ten seconds
        // ahead and 30 s padding, plannedStartAt becomes now.
        val plannedStartAt = (startAt - startPaddingMs).coerceAtLeast(System.currentTimeMillis())
        // A recording lasts at least one minute.
        val plannedEndAt = (endAt + endPaddingMs).coerceAtLeast(
            plannedStartAt + 60_000L,
        )
        // Only SCHEDULED or RECORDING entries with a known end count, and intervals touch without
        // overlapping; an existing 10:00–11:00 entry and a new 11:00–12:00 one pass because 11:00
        // < 11:00 is false.
        val conflict = DvrStore.list(context).firstOrNull { entry ->
            entry.status in setOf(DvrStatus.SCHEDULED, DvrStatus.RECORDING) &&
                entry.plannedEndAt > 0L &&
                plannedStartAt < entry.plannedEndAt &&
                plannedEndAt > entry.startedAt
        }
        if (conflict != null) {
            throw IllegalStateException(context.getString(R.string.dvr_schedule_conflict, conflict.title))
        }
        // The entry is saved before the trigger is armed, so whichever trigger fires finds it
        // SCHEDULED; file path and size stay empty until recording begins.
        DvrStore.upsert(
            context,
            DvrEntry(
                id = id,
                streamId = streamId,
                title = title,
                providerScope = scope,
                filePath = "",
                startedAt = plannedStartAt,
                plannedEndAt = plannedEndAt,
                bytes = 0L,
                finishedAt = 0L,
                status = DvrStatus.SCHEDULED,
            ),
        )
        val data = Data.Builder()
            .putString(KEY_ID, id)
            .putLong(KEY_STREAM_ID, streamId)
            .putString(KEY_TITLE, title)
            .putString(KEY_PROVIDER_SCOPE, scope)
            .putLong(KEY_END_AT, plannedEndAt)
            .build()
        scheduleTrigger(context, data, plannedStartAt)
        return id
    }

    /**
     * Re-arms scheduled recordings that are still in the future and fails
     * those whose window has already passed.
     */
    fun reschedulePending(context: Context) {
        // Entries whose end has passed are failed; the rest are re-armed at their stored start, or
        // at once if that start is already behind now but the end is not.
        val now = System.currentTimeMillis()
        DvrStore.list(context)
            .filter { it.status == DvrStatus.SCHEDULED }
            .forEach { entry ->
                if (entry.plannedEndAt <= now) {
                    DvrStore.failIfStillScheduled(
                        context,
                        entry.id,
                        "The scheduled recording window has passed",
                    )
                    return@forEach
                }
                val data = Data.Builder()
                    .putString(KEY_ID, entry.id)
                    .putLong(KEY_STREAM_ID, entry.streamId)
                    .putString(KEY_TITLE, entry.title)
                    .putString(KEY_PROVIDER_SCOPE, entry.providerScope)
                    .putLong(KEY_END_AT, entry.plannedEndAt)
                    .build()
                scheduleTrigger(
                    context,
                    data,
                    entry.startedAt.coerceAtLeast(now),
                )
            }
    }

    /**
     * Only one start path is kept per id: a successful exact alarm cancels any job left from an
     * earlier fallback, otherwise the delay is taken from now, and a negative delay is clamped to
     * zero in enqueueWork.
     */
    private fun scheduleTrigger(context: Context, data: Data, startAt: Long) {
        val id = data.getString(KEY_ID).orEmpty()
        val exactScheduled = scheduleExactAlarm(context, data, startAt)
        if (exactScheduled) {
            WorkManager.getInstance(context).cancelUniqueWork("delta_dvr_$id")
        } else {
            enqueueWork(
                context,
                data,
                startAt - System.currentTimeMillis(),
            )
        }
    }

    private fun enqueueWork(context: Context, data: Data, delayMs: Long) {
        val id = data.getString(KEY_ID).orEmpty()
        val request = OneTimeWorkRequest.Builder(DvrStartWorker::class.java)
            .setInitialDelay(delayMs.coerceAtLeast(0L), TimeUnit.MILLISECONDS)
            .setInputData(data)
            .addTag("delta_dvr")
            .build()
        // REPLACE makes re-arming the same id swap out the earlier job instead of adding a second
        // one.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "delta_dvr_$id",
            ExistingWorkPolicy.REPLACE,
            request,
        )
    }

    /**
     * Returns false when there is no AlarmManager, when Android 12+ denies exact alarms, or when
     * setting the alarm throws, which sends the caller to the WorkManager fallback.
     */
    private fun scheduleExactAlarm(context: Context, data: Data, startAt: Long): Boolean {
        val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            !alarmManager.canScheduleExactAlarms()
        ) return false
        return runCatching {
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                startAt,
                alarmIntent(context, data),
            )
        }.isSuccess
    }

    private fun alarmIntent(context: Context, data: Data): PendingIntent {
        val id = data.getString(KEY_ID).orEmpty()
        // The action embeds the id, so each recording gets its own PendingIntent even if two ids
        // share a hashCode request code.
        val intent = Intent(context, DvrAlarmReceiver::class.java)
            .setAction("com.example.tviptv.dvr.ALARM.$id")
            .putExtra(KEY_ID, id)
            .putExtra(KEY_STREAM_ID, data.getLong(KEY_STREAM_ID, -1L))
            .putExtra(KEY_TITLE, data.getString(KEY_TITLE).orEmpty())
            .putExtra(KEY_PROVIDER_SCOPE, data.getString(KEY_PROVIDER_SCOPE).orEmpty())
            .putExtra(KEY_END_AT, data.getLong(KEY_END_AT, 0L))
        // FLAG_UPDATE_CURRENT replaces the extras when the same recording is re-armed.
        return PendingIntent.getBroadcast(
            context,
            id.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    fun cancel(context: Context, id: String) {
        WorkManager.getInstance(context).cancelUniqueWork("delta_dvr_$id")
        // Extras are not used to match PendingIntents, so the same action and request code find
        // the armed alarm; FLAG_NO_CREATE gives null when none exists.
        PendingIntent.getBroadcast(
            context,
            id.hashCode(),
            Intent(context, DvrAlarmReceiver::class.java)
                .setAction("com.example.tviptv.dvr.ALARM.$id"),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
        )?.also { pendingIntent ->
            context.getSystemService(AlarmManager::class.java)?.cancel(pendingIntent)
            pendingIntent.cancel()
        }
        // The entry is marked CANCELLED whatever its current status, but only if it is still
        // stored.
        DvrStore.get(context, id)?.let { entry ->
            DvrStore.upsert(
                context,
                entry.copy(
                    finishedAt = System.currentTimeMillis(),
                    status = DvrStatus.CANCELLED,
                ),
            )
        }
        // A recording already under way is stopped as well.
        if (DvrRecordingService.isActive(id)) DvrRecordingService.stop(context, id)
    }

}
