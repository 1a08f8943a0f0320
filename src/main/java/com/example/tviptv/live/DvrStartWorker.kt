/*
 * Runs when a delayed DVR job fires and decides whether the stored recording should still start.
 * It reads the parameters from its input data and re-checks the stored entry, the end time, the
 * DVR setting and the active provider scope. Only then does it ask DvrRecordingService to start.
 * Each check that fails marks the entry failed while it is still SCHEDULED.
 */
package com.example.tviptv.live

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.example.tviptv.AppPrefs
import com.example.tviptv.providers.ProviderAccountsStore
import kotlinx.coroutines.flow.first

class DvrStartWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): ListenableWorker.Result {
        val id = inputData.getString(DvrScheduler.KEY_ID).orEmpty()
        val streamId = inputData.getLong(DvrScheduler.KEY_STREAM_ID, -1L)
        val title = inputData.getString(DvrScheduler.KEY_TITLE).orEmpty()
        val providerScope = inputData.getString(DvrScheduler.KEY_PROVIDER_SCOPE).orEmpty()
        val plannedEndAt = inputData.getLong(DvrScheduler.KEY_END_AT, 0L)
        // Without an id or a valid stream, the job fails without touching the store.
        if (id.isBlank() || streamId <= 0L) return ListenableWorker.Result.failure()

        // A deleted entry, or one that has left SCHEDULED (cancelled or already started another
        // way), ends as success so WorkManager does not retry it.
        val scheduled = DvrStore.get(applicationContext, id) ?: return ListenableWorker.Result.success()
        if (scheduled.status != DvrStatus.SCHEDULED) return ListenableWorker.Result.success()
        if (plannedEndAt <= System.currentTimeMillis()) {
            DvrStore.failIfStillScheduled(
                applicationContext,
                id,
                "The scheduled recording window has passed",
            )
            return ListenableWorker.Result.failure()
        }
        if (!AppPrefs.dvrEnabledFlow(applicationContext).first()) {
            DvrStore.failIfStillScheduled(applicationContext, id, "DVR is disabled")
            return ListenableWorker.Result.failure()
        }
        // The job is refused if the active provider differs from the one captured at scheduling
        // time.
        if (ProviderAccountsStore.activeScopeNow(applicationContext) != providerScope) {
            DvrStore.failIfStillScheduled(
                applicationContext,
                id,
                "The scheduled provider is not active",
            )
            return ListenableWorker.Result.failure()
        }

        return runCatching {
            DvrRecordingService.startScheduled(
                applicationContext,
                id,
                title,
                streamId,
                plannedEndAt,
                providerScope,
            )
        }.fold(
            onSuccess = { ListenableWorker.Result.success() },
            onFailure = {
                if (runAttemptCount < 2) ListenableWorker.Result.retry() else {
                    DvrStore.failIfStillScheduled(
                        applicationContext,
                        id,
                        it.message ?: "DVR could not start",
                    )
                    ListenableWorker.Result.failure()
                }
            },
        )
    }
}
