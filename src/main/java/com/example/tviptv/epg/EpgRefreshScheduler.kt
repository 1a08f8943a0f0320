/*
 * Schedules EPG refresh work through WorkManager at three fixed times of day, and also runs manual
 * and catch-up refreshes. Each slot is a one-shot delayed request. The worker re-arms its own slot
 * through scheduleNext when it finishes, so each slot repeats daily. A per-provider completion
 * date in SharedPreferences records a successful refresh, and catchUpIfNeeded reads it to skip a
 * provider already refreshed today. Every request needs a connected network.
 */
package com.example.tviptv.epg

import android.content.Context
import android.content.SharedPreferences

import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf

import com.example.tviptv.AppPrefs
import com.example.tviptv.prefs.XtreamCreds

import java.time.Duration
import java.time.LocalDate
import java.time.ZonedDateTime
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.flow.first

object EpgRefreshScheduler {

    /**
     * Preferences file holding one completion-date entry per provider key.
     */
    private const val COMPLETION_PREFS = "delta_epg_daily_refresh_v1"

    private data class Slot(val id: String, val hour: Int, val minute: Int)

    /**
     * Slot ids go into unique work names and into the worker's input, and the worker hands them
     * back to scheduleNext, so each id must stay unique and stable.
     */
    private val slots = listOf(
        Slot("0001", 0, 1),
        Slot("0315", 3, 15),
        Slot("0615", 6, 15)
    )

    /**
     * Repeated calls on the same day add no duplicates, because each unique name includes the
     * target date and KEEP leaves existing work in place.
     */
    fun schedule(context: Context) {
        val appContext = context.applicationContext
        slots.forEach { scheduleSlot(appContext, it) }
    }

    fun runNow(context: Context, force: Boolean = true) {
        val appContext = context.applicationContext
        val request = OneTimeWorkRequestBuilder<EpgRefreshWorker>()
            .setConstraints(networkConstraints())
            .setInputData(workDataOf(EpgRefreshWorker.KEY_FORCE to force))
            .build()

        // REPLACE cancels any pending or running manual request, so the newest force value is the
        // one that runs.
        WorkManager.getInstance(appContext).enqueueUniqueWork(
            "epg_refresh_manual",
            ExistingWorkPolicy.REPLACE,
            request
        )
    }

    suspend fun catchUpIfNeeded(context: Context) {
        val appContext = context.applicationContext
        // Without stored credentials nothing is enqueued.
        val creds = AppPrefs.credsFlow(appContext).first() ?: return
        val key = EpgImporter.providerKey(creds)
        val today = LocalDate.now().toString()
        // A provider with no recorded date never matches today, so it gets a catch-up.
        if (completedDate(appContext, key) == today) return

        val request = OneTimeWorkRequestBuilder<EpgRefreshWorker>()
            .setConstraints(networkConstraints())
            .setInputData(workDataOf(
                EpgRefreshWorker.KEY_FORCE to false,
                EpgRefreshWorker.KEY_CATCH_UP to true
            ))
            .build()

        // The name holds both provider and date, so with KEEP there is at most one catch-up per
        // provider per day.
        WorkManager.getInstance(appContext).enqueueUniqueWork(
            "epg_refresh_catchup_${key}_$today",
            ExistingWorkPolicy.KEEP,
            request
        )
    }

    /**
     * The worker calls this after a refresh that returned documents. The date is the device's
     * local date.
     */
    internal fun markCompletedToday(context: Context, creds: XtreamCreds) {
        completionPrefs(context.applicationContext)
            .edit()
            .putString(completionKey(EpgImporter.providerKey(creds)), LocalDate.now().toString())
            .apply()
    }

    internal fun scheduleNext(context: Context, slotId: String) {
        // Unknown slot ids are ignored, so nothing is rescheduled for them.
        val slot = slots.firstOrNull { it.id == slotId } ?: return
        scheduleSlot(context.applicationContext, slot)
    }

    // Enqueues a one-shot refresh at the next occurrence of the slot's time of day.
    private fun scheduleSlot(context: Context, slot: Slot) {
        val now = ZonedDateTime.now()
        var next = now.withHour(slot.hour).withMinute(slot.minute).withSecond(0).withNano(0)
        // A time equal to now rolls over too. For example, at exactly 03:15:00 slot 0315 moves to
        // tomorrow, and at 02:00 slot 0001 moves to tomorrow 00:01.
        if (!next.isAfter(now)) next = next.plusDays(1)
        // The one-second floor keeps the initial delay above zero.
        val delayMs = Duration.between(now, next).toMillis().coerceAtLeast(1_000L)

        val request = OneTimeWorkRequestBuilder<EpgRefreshWorker>()
            .setConstraints(networkConstraints())
            .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
            .setInputData(workDataOf(
                EpgRefreshWorker.KEY_SLOT to slot.id,
                EpgRefreshWorker.KEY_FORCE to false
            ))
            .build()

        // When a slot's worker re-arms itself, "now" is past the slot time, so next falls on
        // tomorrow. The new name then differs from the running request's name, and KEEP does not
        // block it.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "epg_refresh_${slot.id}_${next.toLocalDate()}",
            ExistingWorkPolicy.KEEP,
            request
        )
    }

    private fun networkConstraints(): Constraints =
        Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

    private fun completedDate(context: Context, providerKey: String): String =
        completionPrefs(context)
            .getString(completionKey(providerKey), null)
            .orEmpty()

    private fun completionPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(COMPLETION_PREFS, Context.MODE_PRIVATE)

    private fun completionKey(providerKey: String) = "completed_$providerKey"
}
