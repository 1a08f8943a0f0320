/*
 * Refreshes the stored catalog in the background as a WorkManager coroutine worker, either on a
 * schedule or on demand. It reads the saved credentials and its input data. An unforced run stops
 * early unless it is due or the catalog needs repair. It then branches on the refresh scope to
 * start SyncScheduler jobs and post progress text through SyncProgressStore. The last-sync time is
 * recorded only after a bootstrap that left the catalog complete. Failures other than cancellation
 * are logged and still end as success.
 */
package com.example.tviptv.sync

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.localization.uiText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first

class DailyRefreshWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    companion object {
        const val KEY_FORCE = "force"
        const val KEY_EARLY_TOLERANCE_MS = "early_tolerance_ms"
        const val KEY_SCOPE = "refresh_scope"
        const val SCOPE_ALL = "all"
        const val SCOPE_PROVIDER = "provider"
        const val SCOPE_CATALOG = "catalog"
        private const val TAG = "CatalogRefresh"
    }

    override suspend fun doWork(): Result {
        val ctx = applicationContext
        val nowMs = System.currentTimeMillis()
        // With no saved credentials there is nothing to refresh, so the work ends as success
        // without touching the catalog.
        val creds = AppPrefs.credsFlow(ctx).first() ?: return Result.success()
        val force = inputData.getBoolean(KEY_FORCE, false)
        // A missing scope falls back to SCOPE_ALL, which the when below handles in its else branch
        // together with any unrecognised value.
        val refreshScope = inputData.getString(KEY_SCOPE) ?: SCOPE_ALL

        return try {
            val repo = ServiceLocator.getCatalogRepository(ctx, creds)
            val mediaSetupDone = AppPrefs.mediaCategorySetupDoneFlow(ctx).first()
            if (!force) {
                val lastMs = AppPrefs.lastSyncMsFlow(ctx).first()
                val earlyToleranceMs = inputData.getLong(KEY_EARLY_TOLERANCE_MS, 0L)

                // An incomplete catalog after media setup bypasses the refresh interval.
                val catalogNeedsRepair =
                    mediaSetupDone &&
                        (!repo.isProviderBackfillComplete() || !repo.isCloudCatalogComplete())
                // The tolerance from input data defaults to 0 when absent; an unforced run that
                // neither needs repair nor passes isDue returns here without showing progress.
                if (!catalogNeedsRepair && !CatalogRefreshPolicy.isDue(lastMs, nowMs, earlyToleranceMs)) {
                    return Result.success()
                }
            }

            // Only the bootstrap branch sets this, so warmup-only and scoped runs never update the
            // last-sync time.
            var completeBootstrapRan = false
            when (refreshScope) {
                SCOPE_PROVIDER -> SyncProgressStore.show(
                    ctx,
                    ctx.uiText(R.string.runtime_provider_refresh),
                    ctx.uiText(R.string.runtime_updating_provider_lists),
                    0L,
                    0L
                )
                SCOPE_CATALOG -> {
                    SyncScheduler.runPostDefaultCatalogWarmup(ctx, true, true, true, true)
                    SyncProgressStore.show(
                        ctx,
                        ctx.uiText(R.string.runtime_catalog_refresh),
                        ctx.uiText(R.string.runtime_catalog_repair_queued_existing_stays_available),
                        0L,
                        0L
                    )
                }
                else -> if (!mediaSetupDone) {
                    // Until media category setup is done, a full provider bootstrap runs instead
                    // of the warmup, with the force flag passed through.
                    SyncScheduler.runProviderBootstrap(ctx, force)
                    completeBootstrapRan = true
                } else {
                    SyncScheduler.runPostDefaultCatalogWarmup(ctx, true, true, true, true)
                }
            }

            if (refreshScope == SCOPE_PROVIDER) {
                // A failed provider refresh is only logged, so the Movies/Series repair below
                // still runs; cancellation is rethrown so the worker can still be stopped.
                runCatching { repo.manualProviderRefresh() }
                    .getOrElse { error ->
                        if (error is CancellationException) throw error
                        Log.w(TAG, "Manual Live/provider refresh failed; continuing Movies/Series repair", error)
                    }
                // This warmup passes false as its last flag, unlike the other warmup calls in this
                // method.
                SyncScheduler.runPostDefaultCatalogWarmup(ctx, true, true, true, false)
                SyncProgressStore.show(
                    ctx,
                    ctx.uiText(R.string.runtime_provider_refresh),
                    ctx.uiText(R.string.runtime_catalog_repair_queued_existing_stays_available),
                    0L,
                    0L
                )
            }

            // The sync time is only recorded after a bootstrap run that left the catalog complete.
            if (completeBootstrapRan &&
                repo.isProviderBackfillComplete() &&
                repo.isCloudCatalogComplete()
            ) {
                AppPrefs.setLastSyncMs(ctx, nowMs)
            }

            Result.success()
        } catch (e: CancellationException) {
            // Rethrowing keeps coroutine cancellation working instead of turning it into a logged,
            // swallowed failure.
            throw e
        } catch (t: Throwable) {
            Log.w(TAG, "Refresh skipped", t)
            // Every scope other than SCOPE_ALL, including unrecognised values, replaces its
            // progress display with a failure message that says the cached catalog is kept.
            if (refreshScope != SCOPE_ALL) {
                SyncProgressStore.complete(
                    ctx,
                    ctx.uiText(R.string.runtime_refresh_failed_cached_catalog_preserved)
                )
            }
            // Reporting success even after a failure means WorkManager does not retry this run.
            Result.success()
        }
    }
}
