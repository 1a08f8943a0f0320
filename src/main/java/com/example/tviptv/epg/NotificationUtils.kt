/*
 * Posts high-priority EPG reminder notifications. notifyReminder first calls ensureChannels so the
 * reminder channel exists on Android O and later. It then builds three pending intents from one
 * reminder: the full-screen alert activity, the player tuned to the reminder's live stream, and a
 * dismiss broadcast. The reminder id's hash code is used as each request code and as the
 * notification id, so posting the same reminder again replaces its earlier notification.
 */
package com.example.tviptv.epg

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.example.tviptv.R
import com.example.tviptv.localization.uiText
import com.example.tviptv.ui.TvPlayerActivity
import com.example.tviptv.ui.appearance.AppearanceRuntime
import com.example.tviptv.ui.appearance.AppearanceStore
import com.example.tviptv.ui.epg.EpgReminderAlertActivity

object NotificationUtils {

    /**
     * Every reminder is posted under this channel id.
     */
    const val CHANNEL_ID = "epg_reminders_v2"

    fun ensureChannels(ctx: Context) {
        // Notification channels exist only from API 26, so older devices skip channel setup
        // entirely.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // An existing channel is left untouched, so its name, importance and light color stay as
        // they were when it was first created.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return

        val ch = NotificationChannel(
            CHANNEL_ID,
            uiText(ctx, R.string.runtime_delta_epg_reminders_4b138779),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = uiText(ctx, R.string.runtime_delta_reminders_for_upcoming_tv_programs_ba21e9b7)
            enableLights(true)
            // The light color is the accent of whatever appearance is current when the channel is
            // first created.
            lightColor = AppearanceRuntime.focusColors(AppearanceStore.currentNow(ctx)).accent
            enableVibration(true)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        nm.createNotificationChannel(ch)
    }

    fun notifyReminder(ctx: Context, reminder: EpgReminder) {
        ensureChannels(ctx)

        val launchIntent = EpgReminderAlertActivityIntent.create(ctx, reminder)

        // Tapping the notification and its full-screen display both go through this intent.
        // FLAG_UPDATE_CURRENT refreshes the extras when the same reminder is posted again.
        val contentIntent = PendingIntent.getActivity(
            ctx,
            reminder.id.hashCode(),
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // This shares its request code with contentIntent but targets a different activity, so the
        // system keeps the two as separate pending intents.
        val openIntent = PendingIntent.getActivity(
            ctx,
            reminder.id.hashCode(),
            playChannelIntent(ctx, reminder),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The dismiss action is a broadcast built by EpgReminderReceiver.actionIntent with the
        // dismiss action string, so it runs without opening any screen.
        val dismissPending = PendingIntent.getBroadcast(
            ctx,
            reminder.id.hashCode(),
            EpgReminderReceiver.actionIntent(ctx, "com.example.tviptv.epg.REMINDER_DISMISS", reminder),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val title = uiText(ctx, R.string.runtime_value_switch_to_value_7c38ca1a, reminder.programTitle, reminder.channelTitle)
        val accent = AppearanceRuntime.focusColors(AppearanceStore.currentNow(ctx)).accent

        val n = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(accent)
            .setColorized(true)
            .setContentTitle(uiText(ctx, R.string.runtime_tv_program_is_starting_5ec806cc))
            .setContentText(title)
            .setStyle(NotificationCompat.BigTextStyle().bigText(title))
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(contentIntent)
            .setFullScreenIntent(contentIntent, true)
            .addAction(
                R.drawable.ic_tv,
                uiText(ctx, R.string.runtime_switch_channel_10b026f6),
                openIntent
            )
            .addAction(
                0,
                uiText(ctx, R.string.runtime_not_now_e4571490),
                dismissPending
            )
            .setAutoCancel(true)
            .setTimeoutAfter(15L * 60L * 1000L)
            .build()

        // Any exception thrown while posting is dropped, so notifyReminder itself does not fail on
        // it.
        runCatching {
            NotificationManagerCompat.from(ctx).notify(reminder.id.hashCode(), n)
        }
    }

    fun playChannelIntent(ctx: Context, reminder: EpgReminder): Intent =
        Intent(ctx, TvPlayerActivity::class.java).apply {
            // NEW_TASK lets the player start from outside an activity. CLEAR_TOP brings back a
            // running player and drops the activities above it, rather than stacking a second one.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra("extra_title", reminder.channelTitle)
            putExtra("extra_content_type", "LIVE")
            // The key prefixes the stream id with the content type; for example, streamId 42 gives
            // "LIVE:42".
            putExtra("extra_content_key", "LIVE:${reminder.streamId}")
            putExtra("extra_content_id", reminder.streamId)
        }

    // Builds the intent that opens the full-screen reminder alert.
    private object EpgReminderAlertActivityIntent {
        fun create(ctx: Context, reminder: EpgReminder): Intent {
            val intent = Intent(ctx, EpgReminderAlertActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // The reminder data is attached with EpgReminderReceiver's putReminder extension,
            // which the with block brings into scope.
            return with(EpgReminderReceiver) { intent.putReminder(reminder) }
        }
    }
}
