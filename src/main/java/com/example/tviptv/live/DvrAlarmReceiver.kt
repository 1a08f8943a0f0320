/*
 * Handles broadcasts that either restore pending DVR schedules after boot, an app update or an
 * exact-alarm permission change, or start one scheduled recording when its alarm fires. Work runs
 * in a coroutine on the IO dispatcher while goAsync keeps the broadcast open, and the pending
 * result is finished on every path. A recording alarm is acted on only when its stored entry is
 * still SCHEDULED; if its window has ended or DVR is disabled, the entry is marked failed instead.
 */
package com.example.tviptv.live

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.example.tviptv.AppPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first

class DvrAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // goAsync lets the work outlive onReceive, so finish in the finally block must run once
        // per broadcast.
        val pendingResult = goAsync()
        val appContext = context.applicationContext
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                // The DVR setting is read once, as the flow's first value, and used by both
                // branches below.
                val enabled = AppPrefs.dvrEnabledFlow(appContext).first()
                if (
                    intent.action == Intent.ACTION_BOOT_COMPLETED ||
                    intent.action == Intent.ACTION_MY_PACKAGE_REPLACED ||
                    intent.action == "android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED"
                ) {
                    if (enabled) DvrScheduler.reschedulePending(appContext)
                    return@launch
                }

                val id = intent.getStringExtra("id").orEmpty()
                val streamId = intent.getLongExtra("stream_id", -1L)
                val title = intent.getStringExtra("title").orEmpty()
                val providerScope = intent.getStringExtra("provider_scope").orEmpty()
                val endAt = intent.getLongExtra("end_at", 0L)
                // Missing extras become an empty id or -1, so such intents are dropped without
                // touching the store.
                if (id.isBlank() || streamId <= 0L) return@launch

                val current = DvrStore.get(appContext, id) ?: return@launch
                if (current.status != DvrStatus.SCHEDULED) return@launch
                // An alarm delivered at or after end_at marks the entry failed rather than
                // starting a recording.
                if (endAt <= System.currentTimeMillis()) {
                    failScheduled(appContext, id, "The scheduled recording window has passed")
                    return@launch
                }
                if (!enabled) {
                    failScheduled(appContext, id, "DVR is disabled")
                    return@launch
                }
                // A start failure becomes the entry's error, with a fallback text when the
                // exception has no message.
                runCatching {
                    DvrRecordingService.startScheduled(
                        context = appContext,
                        recordingId = id,
                        title = title,
                        streamId = streamId,
                        endAt = endAt,
                        providerScope = providerScope
                    )
                }.onFailure { t ->
                    failScheduled(appContext, id, t.message ?: "DVR could not start")
                }
            } finally {
                pendingResult.finish()
            }
        }
    }

    private fun failScheduled(context: Context, id: String, message: String) {
        DvrStore.failIfStillScheduled(context, id, message)
    }

    private companion object {
        @Deprecated("Use AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED")
        const val EXACT_ALARM_PERMISSION_ACTION =
            "android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED"
    }
}
