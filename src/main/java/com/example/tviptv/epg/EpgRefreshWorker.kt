/*
 * Runs one unified EPG refresh with the stored credentials. If at least one document came back
 * updated or unchanged, it records today's completion and succeeds; otherwise WorkManager retries
 * it. Slot-driven runs always re-arm their slot in finally, whatever the outcome.
 */
package com.example.tviptv.epg

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.example.tviptv.AppPrefs
import com.example.tviptv.ServiceLocator

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.first

class EpgRefreshWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val slotId = inputData.getString(KEY_SLOT)
        return try {
            // With no stored credentials the run ends as success, so it is not retried.
            val creds = AppPrefs.credsFlow(applicationContext).first() ?: return Result.success()
            val report = ServiceLocator
                .getUnifiedEpgRepository(applicationContext, creds)
                .refreshAll(force = inputData.getBoolean(KEY_FORCE, false))
            // When no documents were updated or unchanged, the refresh counts as failed and is
            // retried.
            if (report.updatedDocuments + report.unchangedDocuments > 0) {
                EpgRefreshScheduler.markCompletedToday(applicationContext, creds)
                Result.success()
            } else {
                Result.retry()
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that it is not turned into a retry by the catch below.
            throw e
        } catch (e: Throwable) {
            Result.retry()
        } finally {
            // This also runs on retry and on cancellation. Repeat calls for the same slot and day
            // collapse under the scheduler's KEEP policy.
            if (!slotId.isNullOrBlank()) {
                EpgRefreshScheduler.scheduleNext(applicationContext, slotId)
            }
        }
    }

    companion object {
        const val KEY_SLOT = "slot"
        const val KEY_FORCE = "force"
        const val KEY_CATCH_UP = "catch_up"
    }
}
