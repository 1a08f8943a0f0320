/*
 * Builds and enqueues WorkManager requests for catalog refresh, provider bootstrap, catalog
 * warmup, backfill, per-category loads, metadata warmup and subtitle cleanup. Each request goes
 * under a unique work name, and the ExistingWorkPolicy chosen for that name decides whether a
 * repeat call is dropped, restarts the work or queues behind it. Every one-time request carries
 * the provider-session tag, so cancelProviderSessionWork can stop them all in one call. The two
 * periodic jobs carry no tag and survive that cancel. kickIfStale is the startup entry point: it
 * either resumes an unfinished catalog bootstrap or enqueues a non-forced refresh once
 * CatalogRefreshPolicy says one is due.
 */
package com.example.tviptv.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.Operation
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.example.tviptv.AppPrefs
import com.example.tviptv.ServiceLocator
import com.example.tviptv.db.CatalogType
import com.example.tviptv.subtitles.SubtitleCleanupWorker
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

object SyncScheduler {
    /**
     * Tag shared by every one-time request built here; cancelProviderSessionWork cancels by this
     * tag.
     */
    private const val TAG_PROVIDER_SESSION = "provider_session_work"
    /**
     * Second tag, added only to backfill requests, that sets them apart from the rest of the
     * session work.
     */
    private const val TAG_PROVIDER_BACKFILL = "provider_catalog_backfill"
    private const val UNIQUE_STARTUP_REFRESH = "catalog_refresh_if_stale"
    private const val UNIQUE_DAILY = "daily_refresh"
    /**
     * Flex window in minutes, so the periodic refresh may run only in the last 15 minutes of each
     * 48-hour period.
     */
    private const val PERIODIC_FLEX_MINUTES = 15L

    /**
     * UPDATE keeps the already enqueued periodic work and swaps in this spec, so calling this on
     * every start does not reset the schedule. The worker receives early_tolerance_ms as 900000
     * (15 minutes).
     */
    fun schedulePeriodicCatalogRefresh(context: Context) {
        val req = PeriodicWorkRequestBuilder<DailyRefreshWorker>(
            repeatInterval = 48L,
            repeatIntervalTimeUnit = TimeUnit.HOURS,
            flexTimeInterval = PERIODIC_FLEX_MINUTES,
            flexTimeIntervalUnit = TimeUnit.MINUTES
        )
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .setInputData(
                workDataOf("early_tolerance_ms" to TimeUnit.MINUTES.toMillis(15L))
            )
            .build()

        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            UNIQUE_DAILY,
            ExistingPeriodicWorkPolicy.UPDATE,
            req
        )
    }

    suspend fun kickIfStale(context: Context) {
        // With no stored credentials nothing is scheduled at all.
        val creds = AppPrefs.credsFlow(context).first() ?: return
        val setupDone = AppPrefs.mediaCategorySetupDoneFlow(context).first()
        // When setup is not done, the bootstrap check is skipped and only the staleness check
        // below runs.
        if (setupDone) {
            val repository = ServiceLocator.getCatalogRepository(context, creds)
            val backfillComplete = repository.isProviderBackfillComplete()
            val cloudComplete = repository.isCloudCatalogComplete()
            // If either the provider backfill or the cloud catalog is incomplete, bootstrap is
            // enqueued without force, so a running bootstrap is kept. The staleness check is
            // skipped in that case.
            if (!backfillComplete || !cloudComplete) {
                // Catalog bootstrap has not finished yet.
                runProviderBootstrap(context, force = false)
                return
            }
        }
        val lastSync = AppPrefs.lastSyncMsFlow(context).first()
        val now = System.currentTimeMillis()
        // Stops here when the last sync time is still recent enough by CatalogRefreshPolicy.
        if (!CatalogRefreshPolicy.isDue(lastSync, now)) return

        val req = OneTimeWorkRequestBuilder<DailyRefreshWorker>()
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .addTag(TAG_PROVIDER_SESSION)
            .setInputData(workDataOf("force" to false))
            .build()

        // KEEP drops this request while a startup refresh is still pending or running, so repeated
        // starts do not stack refreshes.
        WorkManager.getInstance(context).enqueueUniqueWork(
            UNIQUE_STARTUP_REFRESH,
            ExistingWorkPolicy.KEEP,
            req
        )
    }

    fun runMetadataWarmup(context: Context) {
        val req = OneTimeWorkRequestBuilder<MetadataWarmupWorker>()
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .addTag(TAG_PROVIDER_SESSION)
            .build()

        // REPLACE cancels any warmup already queued or running and starts this one instead.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "metadata_warmup",
            ExistingWorkPolicy.REPLACE,
            req
        )
    }

    fun runProviderBootstrap(context: Context, force: Boolean = false) {
        val req = OneTimeWorkRequestBuilder<ProviderBootstrapWorker>()
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .addTag(TAG_PROVIDER_SESSION)
            .setInputData(workDataOf("force" to force))
            .build()

        // A forced bootstrap cancels and replaces the current one; a non-forced call is ignored
        // while one exists.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "provider_bootstrap",
            if (force) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
            req
        )
    }

    fun runPostDefaultCatalogWarmup(
        context: Context,
        replace: Boolean = false,
        includeRest: Boolean = false,
        forceProviderRows: Boolean = false,
        refreshCategoryLists: Boolean = false,
        priorityOffset: Int = 0,
        priorityFailedKeys: Collection<ProviderCategoryKey> = emptyList()
    ) {
        // A negative offset is treated as 0, so it selects the same policy as a fresh start.
        val offset = priorityOffset.coerceAtLeast(0)
        val req = OneTimeWorkRequestBuilder<StartupCatalogWarmupWorker>()
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .addTag(TAG_PROVIDER_SESSION)
            .setInputData(
                workDataOf(
                    "include_rest" to includeRest,
                    "force_provider_rows" to forceProviderRows,
                    "refresh_category_lists" to refreshCategoryLists,
                    "priority_offset" to offset,
                    "priority_failed_keys" to ProviderCatalogPlan.encode(priorityFailedKeys)
                )
            )
            .build()

        // The offset is checked before the replace flag matters. replace=true with offset 0 gives
        // REPLACE. Any offset above 0, for example replace=true with offset 3, gives
        // APPEND_OR_REPLACE, which queues behind the current warmup. Otherwise the policy is KEEP.
        val policy = when {
            replace && offset == 0 -> ExistingWorkPolicy.REPLACE
            offset > 0 -> ExistingWorkPolicy.APPEND_OR_REPLACE
            else -> ExistingWorkPolicy.KEEP
        }
        val wm = WorkManager.getInstance(context)
        // A full restart first cancels the backfill chain, so older backfill steps do not keep
        // running next to the new warmup.
        if (replace && offset == 0) {
            wm.cancelUniqueWork("provider_catalog_backfill_chain")
        }
        wm.enqueueUniqueWork(
            "startup_catalog_warmup",
            policy,
            req
        )
    }

    fun runProviderBackfill(
        context: Context,
        offset: Int = 0,
        replace: Boolean = false,
        priorityRetryKeys: Collection<ProviderCategoryKey> = emptyList(),
        failedKeys: Collection<ProviderCategoryKey> = emptyList(),
        onlyKeys: Collection<ProviderCategoryKey> = emptyList(),
        retryPass: Int = 0,
        forceProviderRows: Boolean = false
    ) {
        // Clamped offset; it also decides whether replace may take effect below.
        val safeOffset = offset.coerceAtLeast(0)
        val req = OneTimeWorkRequestBuilder<ProviderBackfillWorker>()
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .addTag(TAG_PROVIDER_SESSION)
            .addTag(TAG_PROVIDER_BACKFILL)
            .setInputData(
                workDataOf(
                    "offset" to safeOffset,
                    "priority_retry_keys" to ProviderCatalogPlan.encode(priorityRetryKeys),
                    "failed_keys" to ProviderCatalogPlan.encode(failedKeys),
                    "only_keys" to ProviderCatalogPlan.encode(onlyKeys),
                    "retry_pass" to retryPass.coerceAtLeast(0),
                    "force_provider_rows" to forceProviderRows
                )
            )
            .build()

        // All backfill steps share one unique name. APPEND_OR_REPLACE queues a step after the
        // current one, or starts fresh if the previous step failed or was cancelled. Only replace
        // at offset 0 cancels the chain.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "provider_catalog_backfill_chain",
            if (replace && safeOffset == 0) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.APPEND_OR_REPLACE,
            req
        )
    }

    fun runProviderCategoryLoad(
        context: Context,
        type: CatalogType,
        categoryId: Long
    ) {
        // Non-positive category ids are ignored.
        if (categoryId <= 0L) return
        val req = OneTimeWorkRequestBuilder<ProviderCategoryWorker>()
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .addTag(TAG_PROVIDER_SESSION)
            .setInputData(
                workDataOf(
                    "type" to type.name,
                    "category_id" to categoryId
                )
            )
            .build()

        // The unique name is derived from type and category, so KEEP drops a second load of the
        // same category while one is pending.
        WorkManager.getInstance(context).enqueueUniqueWork(
            ProviderCategoryWorker.uniqueName(type, categoryId),
            ExistingWorkPolicy.KEEP,
            req
        )
    }

    suspend fun runStartupCategoryWarmup(context: Context) {
        val movieIds = AppPrefs.csvToCategoryIds(AppPrefs.startupMovieCategoriesFlow(context).first())
        val seriesIds = AppPrefs.csvToCategoryIds(AppPrefs.startupSeriesCategoriesFlow(context).first())
        // Movie ids come before series ids, and the list is capped at 15 loads. For example, 12
        // movie and 10 series ids yield 12 movie loads and 3 series loads.
        val jobs = (movieIds.map { CatalogType.MOVIE to it } + seriesIds.map { CatalogType.SERIES to it }).take(15)
        jobs.forEach { (type, id) -> runProviderCategoryLoad(context, type, id) }
    }

    fun scheduleSubtitleCleanup(context: Context) {
        // Runs once a day within a 4-hour flex window, with no network constraint, and UPDATE
        // keeps the existing schedule.
        val req = PeriodicWorkRequestBuilder<SubtitleCleanupWorker>(
            repeatInterval = 24,
            repeatIntervalTimeUnit = TimeUnit.HOURS,
            flexTimeInterval = 4,
            flexTimeIntervalUnit = TimeUnit.HOURS
        )
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                    .build()
            )
            .build()

        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "subtitle_cleanup",
            ExistingPeriodicWorkPolicy.UPDATE,
            req
        )
    }

    fun runProviderRefresh(context: Context) {
        // Forced refresh with refresh_scope set to "provider", under its own unique name.
        enqueueManualRefresh(context, "manual_content_refresh", "provider")
    }

    fun runCatalogRefresh(context: Context) {
        // A full catalog rebuild: at offset 0 with replace set, the warmup cancels the backfill
        // chain and replaces any warmup already queued.
        runPostDefaultCatalogWarmup(
            context = context,
            replace = true,
            includeRest = true,
            forceProviderRows = true,
            refreshCategoryLists = true
        )
    }

    private fun enqueueManualRefresh(
        context: Context,
        uniqueName: String,
        scope: String
    ) {
        // Always forced; the scope string is passed to the worker as refresh_scope.
        val req = OneTimeWorkRequestBuilder<DailyRefreshWorker>()
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .addTag(TAG_PROVIDER_SESSION)
            .setInputData(
                workDataOf(
                    "force" to true,
                    "refresh_scope" to scope
                )
            )
            .build()

        // REPLACE restarts a refresh already running under the same name.
        WorkManager.getInstance(context).enqueueUniqueWork(
            uniqueName,
            ExistingWorkPolicy.REPLACE,
            req
        )
    }

    fun runNow(context: Context) {
        // Forced refresh like enqueueManualRefresh, but under "manual_refresh" and without a
        // refresh_scope value.
        val req = OneTimeWorkRequestBuilder<DailyRefreshWorker>()
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .addTag(TAG_PROVIDER_SESSION)
            .setInputData(workDataOf("force" to true))
            .build()

        WorkManager.getInstance(context).enqueueUniqueWork(
            "manual_refresh",
            ExistingWorkPolicy.REPLACE,
            req
        )
    }

    /**
     * Cancels every tagged one-time request on the IO dispatcher and blocks for up to 5 seconds on
     * the result. A timeout, interruption or failed operation is returned as a failed Result
     * instead of being thrown.
     */
    suspend fun cancelProviderSessionWork(context: Context): Result<Operation.State.SUCCESS> =
        withContext(Dispatchers.IO) {
            runCatching {
            val operation = WorkManager.getInstance(context)
                .cancelAllWorkByTag(TAG_PROVIDER_SESSION)
            operation.result.get(5, TimeUnit.SECONDS)
            }
        }
}
