package com.example.tviptv.epg

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationManagerCompat

import com.example.tviptv.TvIptvApp
import com.example.tviptv.ui.epg.EpgReminderAlertActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Reacts to alarms firing ([ACTION_FIRE]), the notification's Watch / Dismiss
 * buttons, and the system events after which future reminders must be
 * re-armed (`BOOT_COMPLETED`, `MY_PACKAGE_REPLACED`, exact-alarm permission
 * changes) via [EpgReminderScheduler.rescheduleFuture].
 *
 * Delivery on [ACTION_FIRE] has two parts:
 *  1. the actionable notification ([NotificationUtils.notifyReminder]) — the
 *     only cue while the app is in the background;
 *  2. while the app has a visible activity, a direct launch of the on-screen
 *     [EpgReminderAlertActivity].
 *
 * The fired reminder is then removed from [EpgReminderStore] via [goAsync],
 * so one-shot reminders never fire twice.
 */
class EpgReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_FIRE -> {
                // If the extras are missing or invalid, the broadcast is ignored and no
                // notification or alert is shown.
                val reminder = readReminder(intent) ?: return
                deliver(context, reminder)
            }
            ACTION_PLAY -> {
                val reminder = readReminder(intent) ?: return
                val nm = NotificationManagerCompat.from(context)
                // This cancels by reminder.id.hashCode(), so the notification must have been
                // posted under that same id to be cleared.
                nm.cancel(reminder.id.hashCode())
                context.startActivity(NotificationUtils.playChannelIntent(context, reminder))
            }
            ACTION_DISMISS -> {
                val reminder = readReminder(intent) ?: return
                val nm = NotificationManagerCompat.from(context)
                nm.cancel(reminder.id.hashCode())
            }
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            AlarmPermissionAction -> {
                // AlarmManager drops alarms on reboot and package update, and
                // exact-alarm access can change at any time — persisted future
                // reminders are re-armed here.
                reschedule(context)
            }
        }
    }

    private fun deliver(context: Context, reminder: EpgReminder) {
        // 1) the notification shade — always; the only visible cue while the
        // app is fully backgrounded.
        NotificationUtils.notifyReminder(context, reminder)

        // If the application is not a TvIptvApp, only the notification is shown.
        val app = context.applicationContext as? TvIptvApp
        if (app != null && app.hasVisibleActivity()) {
            // 2) on-screen alert while one of the app's activities is visible.
            context.startActivity(
                Intent(context, EpgReminderAlertActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putReminder(reminder),
            )
        }

        // One-shot done — clear the persisted slot; the popup keeps its own
        // copy in its intent extras.
        val pending = goAsync()
        // goAsync keeps the broadcast alive past onReceive. runCatching makes sure finish() still
        // runs if the removal throws, so the pending result is always released.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            runCatching { EpgReminderStore.remove(context, reminder.id) }
            pending.finish()
        }
    }

    private fun reschedule(context: Context) {
        val pending = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            // The pending result is released through the same runCatching pattern as in deliver,
            // even if rescheduling fails.
            runCatching { EpgReminderScheduler.rescheduleFuture(context) }
            pending.finish()
        }
    }

    companion object {
        const val ACTION_FIRE = "com.example.tviptv.epg.REMINDER_FIRE"
        const val ACTION_PLAY = "com.example.tviptv.epg.REMINDER_PLAY"
        const val ACTION_DISMISS = "com.example.tviptv.epg.REMINDER_DISMISS"

        /**
         * This broadcast is sent when the app's exact-alarm permission state changes. It is
         * handled like a reboot, and future reminders are re-armed.
         */
        private const val AlarmPermissionAction =
            "android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED"

        private const val EXTRA_ID = "reminder_id"
        private const val EXTRA_STREAM_ID = "reminder_stream_id"
        private const val EXTRA_CHANNEL = "reminder_channel"
        private const val EXTRA_PROGRAM = "reminder_program"
        private const val EXTRA_START_MS = "reminder_start_ms"

        /** Intent that delivers [ACTION_FIRE] for [reminder] to this receiver. */
        fun fireIntent(context: Context, reminder: EpgReminder): Intent =
            Intent(context, EpgReminderReceiver::class.java)
                .setAction(ACTION_FIRE)
                .putReminder(reminder)

        /** Intent that delivers [action] for [reminder] to this receiver. */
        fun actionIntent(context: Context, action: String, reminder: EpgReminder): Intent =
            Intent(context, EpgReminderReceiver::class.java)
                .setAction(action)
                .putReminder(reminder)

        /**
         * These extra keys must match the ones readReminder reads back. The ACTION_FIRE, Watch and
         * Dismiss intents and the alert popup all carry the reminder this way.
         */
        fun Intent.putReminder(reminder: EpgReminder): Intent = apply {
            putExtra(EXTRA_ID, reminder.id)
            putExtra(EXTRA_STREAM_ID, reminder.streamId)
            putExtra(EXTRA_CHANNEL, reminder.channelTitle)
            putExtra(EXTRA_PROGRAM, reminder.programTitle)
            putExtra(EXTRA_START_MS, reminder.startMs)
        }

        fun readReminder(intent: Intent): EpgReminder? {
            val id = intent.getStringExtra(EXTRA_ID) ?: ""
            // The default of -1 always fails the streamId check below, so a missing stream id
            // rejects the whole intent.
            val streamId = intent.getLongExtra(EXTRA_STREAM_ID, -1L)
            val channel = intent.getStringExtra(EXTRA_CHANNEL) ?: ""
            val program = intent.getStringExtra(EXTRA_PROGRAM) ?: ""
            val startMs = intent.getLongExtra(EXTRA_START_MS, 0L)
            // Missing or blank strings and stream ids of zero or below reject the intent. startMs
            // is not checked, so a missing value arrives as 0.
            if (id.isBlank() || streamId <= 0L || channel.isBlank() || program.isBlank()) return null
            return EpgReminder(id, streamId, channel, program, startMs)
        }
    }
}
