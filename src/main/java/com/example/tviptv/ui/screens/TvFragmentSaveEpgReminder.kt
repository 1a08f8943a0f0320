/*
 * Saves an EPG reminder, schedules it, and then checks user permissions to choose the toast text.
 */
package com.example.tviptv.ui.screens

import android.content.Context
import com.example.tviptv.R
import com.example.tviptv.epg.EpgReminder
import com.example.tviptv.epg.EpgReminderScheduler
import com.example.tviptv.epg.EpgReminderStore
import com.example.tviptv.localization.uiText

internal suspend fun TvFragment.saveEpgReminder(ctx: Context, reminder: EpgReminder) {
        EpgReminderStore.upsert(ctx, reminder)
        EpgReminderScheduler.schedule(ctx, reminder)
        // Permissions are checked only after saving and scheduling, so the reminder is kept even
        // when this returns false and only the message changes.
        val permissionsOk = EpgReminderScheduler.ensureUserPermissions(requireActivity())
        toast(
            if (permissionsOk) uiText(this, R.string.runtime_reminder_saved)
            else uiText(this, R.string.runtime_reminder_saved_allow_notifications)
        )
    }
