/*
 * Loads the live, movie and series category lists for the saved provider credentials as a
 * background coroutine worker, publishing progress before and after each step. A failed step is
 * logged and the next one still runs. Only errors outside the steps lead to a retry. After the
 * three steps, ProviderCatalogContinuationPolicy uses stored setup state and repository
 * completeness to decide whether SyncScheduler should start the follow-up warmup.
 */
package com.example.tviptv.sync

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.db.CatalogType
import com.example.tviptv.localization.uiText
import kotlinx.coroutines.flow.first
import java.util.concurrent.CancellationException

class ProviderBootstrapWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val context = applicationContext
        // Without credentials there is nothing to bootstrap, so the work ends as success rather
        // than being retried.
        val creds = AppPrefs.credsFlow(context).first() ?: return Result.success()

        return try {
            val repository = ServiceLocator.getCatalogRepository(context, creds)
            // When force is set, each step calls refreshCategories instead of
            // ensureCategoriesLoaded. The flag also goes to the continuation policy and the warmup
            // call.
            val force = inputData.getBoolean(KEY_FORCE, false)
            val steps = listOf(
                CatalogType.LIVE to uiText(context,R.string.runtime_tv_categories),
                CatalogType.MOVIE to uiText(context,R.string.runtime_movie_categories),
                CatalogType.SERIES to uiText(context,R.string.runtime_series_categories)
            )
            // Progress is reported as done/total: the step index before the load and index+1 after
            // it. For example, LIVE shows 0/3 then 1/3, and SERIES ends at 3/3.
            steps.forEachIndexed { index, (type, label) ->
                SyncProgressStore.show(
                    context,
                    uiText(context,R.string.runtime_provider),
                    label,
                    index.toLong(),
                    steps.size.toLong()
                )
                runCatching {
                    if (force) repository.refreshCategories(type) else repository.ensureCategoriesLoaded(type)
                }.onFailure { throwable ->
                    if (throwable is CancellationException) throw throwable
                    Log.w(TAG, "$label bootstrap skipped", throwable)
                }
                SyncProgressStore.show(
                    context,
                    uiText(context,R.string.runtime_provider),
                    uiText(context,R.string.runtime_value_ready, label),
                    (index + 1).toLong(),
                    steps.size.toLong()
                )
            }
            val completedSetup = AppPrefs.mediaCategorySetupDoneFlow(context).first()
            val backfillComplete = repository.isProviderBackfillComplete()
            val cloudComplete = repository.isCloudCatalogComplete()
            if (ProviderCatalogContinuationPolicy.shouldContinue(completedSetup, force, backfillComplete, cloudComplete)) {
                SyncScheduler.runPostDefaultCatalogWarmup(
                    context,
                    force,
                    true,
                    force,
                    false
                )
            }
            Result.success()
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: Throwable) {
            Log.w(TAG, "Provider bootstrap failed", throwable)
            // runAttemptCount starts at 0, so attempts 0 and 1 retry. A third failure returns
            // success, which stops further rescheduling.
            if (runAttemptCount < MAX_WORKER_RETRIES) Result.retry() else Result.success()
        }
    }

    companion object {
        const val UNIQUE_NAME = "provider_bootstrap"
        const val KEY_FORCE = "force"

        private const val TAG = "ProviderBootstrap"
        private const val MAX_WORKER_RETRIES = 2
    }
}
