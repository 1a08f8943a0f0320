/*
 * Runs as a WorkManager coroutine job that rebuilds an EpgReminder from its input data and sends
 * it as a broadcast built by EpgReminderReceiver. It reports success in every case, so a job with
 * incomplete input is dropped without a retry.
 */
package com.example.tviptv.epg

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class EpgReminderWorker(
    ctx: Context,
    params: WorkerParameters
) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val id = inputData.getString("id").orEmpty()
        val streamId = inputData.getLong("stream_id", -1L)
        val channelName = inputData.getString("channel").orEmpty()
        val programmeTitle = inputData.getString("title").orEmpty()
        val startMs = inputData.getLong("start_ms", 0L)

        // Missing keys become empty strings or -1, which fail this check; startMs is not checked
        // and defaults to 0.
        if (id.isNotBlank() && streamId > 0 && channelName.isNotBlank() && programmeTitle.isNotBlank()) {
            val reminder = EpgReminder(
                id = id,
                streamId = streamId,
                channelTitle = channelName,
                programTitle = programmeTitle,
                startMs = startMs
            )
            applicationContext.sendBroadcast(EpgReminderReceiver.fireIntent(applicationContext, reminder))
        }
        return Result.success()
    }

    companion object {
        const val UNIQUE_PREFIX = "epg_reminder_"
    }
}
