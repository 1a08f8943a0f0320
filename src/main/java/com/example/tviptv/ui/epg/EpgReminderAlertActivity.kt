/*
 * Shows an alert dialog for a reminder carried in the launching intent and offers to switch to its
 * channel or dismiss it. Before the dialog appears, the reminder's notification is cancelled and
 * the reminder is removed from EpgReminderStore, so it is used up whichever button is chosen.
 * Every way out of the dialog finishes the activity.
 */
package com.example.tviptv.ui.epg

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.lifecycleScope
import com.example.tviptv.R
import com.example.tviptv.epg.EpgReminderReceiver
import com.example.tviptv.epg.EpgReminderStore
import com.example.tviptv.epg.NotificationUtils
import com.example.tviptv.localization.uiText
import com.example.tviptv.ui.ResponsiveTvActivity
import com.example.tviptv.ui.appearance.AppearanceRuntime
import kotlinx.coroutines.launch

class EpgReminderAlertActivity : ResponsiveTvActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val reminder = EpgReminderReceiver.readReminder(intent)
        // A missing or unreadable reminder closes the activity without showing anything.
        if (reminder == null) {
            finish()
            return
        }

        // The reminder notification is posted under the hash of the reminder id.
        NotificationManagerCompat.from(this).cancel(reminder.id.hashCode())
        // The removal runs in the background; the dialog is shown without waiting for it to
        // finish.
        lifecycleScope.launch {
            EpgReminderStore.remove(this@EpgReminderAlertActivity, reminder.id)
        }

        val dialog = AlertDialog.Builder(this)
            .setTitle(uiText(R.string.runtime_tv_program_is_starting_5ec806cc))
            .setMessage(
                uiText(
                    R.string.runtime_reminder_alert_value_channel_value,
                    reminder.programTitle,
                    reminder.channelTitle
                )
            )
            .setPositiveButton(uiText(R.string.runtime_switch_channel_10b026f6)) { _, _ ->
                startActivity(NotificationUtils.playChannelIntent(this, reminder))
                finish()
            }
            .setNegativeButton(uiText(R.string.runtime_not_now_e4571490)) { _, _ -> finish() }
            .setOnCancelListener { finish() }
            .setOnDismissListener {
                // The dismiss listener also runs after the button and cancel handlers have already
                // called finish(), so this check avoids a second finish().
                if (!isFinishing) {
                    finish()
                }
            }
            .create()

        dialog.show()
        // Styling is applied after show(), once the dialog's window and buttons exist.
        AppearanceRuntime.styleDialog(dialog)
    }
}
