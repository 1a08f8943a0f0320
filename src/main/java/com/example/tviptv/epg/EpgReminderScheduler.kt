package com.example.tviptv.epg

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

// Schedules a reminder to fire when a program starts. An exact AlarmManager alarm
// is used whenever it can be registered. On API 31+ without the exact-alarm
// permission, or if registering the alarm fails, a delayed WorkManager job is
// enqueued instead.
object EpgReminderScheduler {

    fun schedule(ctx: Context, reminder: EpgReminder) {
        val now = System.currentTimeMillis()
        // A start at or before now schedules nothing and leaves any existing alarm or worker in
        // place.
        if (reminder.startMs <= now) return

        if (scheduleExactAlarm(ctx, reminder)) {
            // Alarm path is in place — drop any leftover worker.
            WorkManager.getInstance(ctx).cancelUniqueWork(workName(reminder.id))
        } else {
            scheduleWorkFallback(ctx, reminder)
        }
    }

    /** @return true if an exact alarm was registered. */
    @SuppressLint("ScheduleExactAlarm") // gated by canScheduleExactAlarms() below
    private fun scheduleExactAlarm(ctx: Context, reminder: EpgReminder): Boolean {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // canScheduleExactAlarms() exists only from API 31; below that, exact alarms need no
        // grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
            return false
        }
        // If this call throws, for example a SecurityException after the permission is revoked
        // following the check, the result is false and the reminder goes to the WorkManager
        // fallback.
        return runCatching {
            // setExactAndAllowWhileIdle still fires inside Doze.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminder.startMs, alarmPendingIntent(ctx, reminder))
        }.isSuccess
    }

    private fun scheduleWorkFallback(ctx: Context, reminder: EpgReminder) {
        val now = System.currentTimeMillis()
        // Time has passed since schedule() checked startMs, so the difference can turn negative;
        // clamping to 0 makes the worker run at once.
        val delayMs = (reminder.startMs - now).coerceAtLeast(0)

        val request = OneTimeWorkRequestBuilder<EpgReminderWorker>()
            .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
            .setInputData(
                workDataOf(
                    "id" to reminder.id,
                    "stream_id" to reminder.streamId,
                    "channel" to reminder.channelTitle,
                    "title" to reminder.programTitle,
                    "start_ms" to reminder.startMs,
                )
            )
            .build()

        // REPLACE drops a pending worker for the same id, so rescheduling updates the delay and
        // data instead of adding a second job.
        WorkManager.getInstance(ctx).enqueueUniqueWork(
            workName(reminder.id),
            ExistingWorkPolicy.REPLACE,
            request
        )
    }

    fun cancel(ctx: Context, id: String) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(alarmPendingIntent(ctx, id))
        WorkManager.getInstance(ctx).cancelUniqueWork(workName(id))
    }

    /** Re-register all future reminders and remove the ones that already started. */
    suspend fun rescheduleFuture(ctx: Context) {
        val now = System.currentTimeMillis()
        for (r in EpgReminderStore.list(ctx)) {
            // Repeating this adds no duplicates, because each id maps to one work name and one
            // alarm request code.
            if (r.startMs > now) schedule(ctx, r)
            else {
                cancel(ctx, r.id)
                EpgReminderStore.remove(ctx, r.id)
            }
        }
    }

    /**
     * Ask for the runtime POST_NOTIFICATIONS permission (Android 13+) and open the
     * exact-alarm settings screen if reminders can't be scheduled exactly. Call from
     * an Activity. Returns true if both are already granted.
     */
    fun ensureUserPermissions(activity: Activity): Boolean {
        var ready = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                activity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), NOTIFICATION_PERMISSION_REQUEST
            )
            // The permission result arrives later through the activity, so this call returns false
            // even if the user then grants it.
            ready = false
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val am = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            if (!am.canScheduleExactAlarms()) {
                ready = false
                // If no activity handles the settings intent, the exception is swallowed and ready
                // stays false.
                runCatching {
                    val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
                        .setData(Uri.parse("package:${activity.packageName}"))
                    activity.startActivity(intent)
                }
            }
        }
        return ready
    }

    /**
     * Changing this prefix would leave workers enqueued under the old name out of reach of
     * cancel().
     */
    private fun workName(id: String) = "epg_reminder_$id"

    // Both overloads use id.hashCode() as request code so cancel() targets the scheduled PendingIntent.
    private fun alarmPendingIntent(ctx: Context, reminder: EpgReminder): PendingIntent = PendingIntent.getBroadcast(
        ctx,
        reminder.id.hashCode(),
        EpgReminderReceiver.fireIntent(ctx, reminder),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    /**
     * The alarm is cancelled only when the request code, action and component match those of the
     * intent from fireIntent; extras are ignored in that match.
     */
    private fun alarmPendingIntent(ctx: Context, id: String): PendingIntent = PendingIntent.getBroadcast(
        ctx,
        id.hashCode(),
        Intent(ctx, EpgReminderReceiver::class.java).setAction("com.example.tviptv.epg.REMINDER_FIRE"),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    private const val NOTIFICATION_PERMISSION_REQUEST = 7310
}
