/*
 * Runs the provider catalog backfill as a chain of WorkManager runs, and each run syncs one movie
 * or series category before scheduling the next run through SyncScheduler with a larger offset.
 * Each run rebuilds the same ordered key list from the repository categories and the startup
 * category prefs, or from the onlyKeys input on a retry pass, so the offset only means something
 * while that list stays stable between runs. Failed keys are collected and handed forward with
 * each run. When the list is used up, finishOrRetryFailures either starts another pass over the
 * failures alone or runs the final cloud snapshot, prune and rail rebuild, with progress reported
 * through SyncProgressStore along the way.
 */
package com.example.tviptv.sync

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.catalog.CatalogRepository
import com.example.tviptv.db.CatalogType
import com.example.tviptv.localization.uiText
import com.example.tviptv.providers.ProviderAccountsStore
import com.example.tviptv.providers.ProviderType
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.yield

class ProviderBackfillWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val context = applicationContext
        // Without stored credentials the work ends as a success, so nothing syncs and WorkManager
        // does not retry.
        val creds = AppPrefs.credsFlow(context).first() ?: return Result.success()
        // Negative inputs are clamped to 0, so a bad offset restarts at the first key instead of
        // failing.
        val offset = inputData.getInt(KEY_OFFSET, 0).coerceAtLeast(0)
        val retryPass = inputData.getInt(KEY_RETRY_PASS, 0).coerceAtLeast(0)
        val forceProviderRows = inputData.getBoolean(KEY_FORCE_PROVIDER_ROWS, false)
        val priorityRetryKeys = ProviderCatalogPlan.decode(inputData.getString(KEY_PRIORITY_RETRY_KEYS))
        val onlyKeys = ProviderCatalogPlan.decode(inputData.getString(KEY_ONLY_KEYS))
        val priorityFailedKeys = ProviderCatalogPlan.decode(inputData.getString(KEY_FAILED_KEYS))
        // The LinkedHashSet keeps failures in order without duplicates and starts with the
        // failures carried in from earlier runs of this pass.
        val failedKeys = LinkedHashSet(priorityFailedKeys)

        return try {
            val repo = ServiceLocator.getCatalogRepository(context, creds)
            // Only the first run of a pass clears the completion flag, so a partly refreshed
            // catalog reads as incomplete until finishProviderBackfill sets the flag again.
            if (offset == 0) repo.setProviderBackfillComplete(false)
            repo.ensureCategoriesLoaded(CatalogType.MOVIE)
            repo.ensureCategoriesLoaded(CatalogType.SERIES)
            // IDs that are not numeric or not positive are dropped, so "12" becomes 12 while "0"
            // and "abc" disappear.
            val movieProviderIds = repo.listCatalogCategoriesForSync(CatalogType.MOVIE)
                .mapNotNull { it.categoryId.toLongOrNull()?.takeIf { id -> id > 0L } }
            val seriesProviderIds = repo.listCatalogCategoriesForSync(CatalogType.SERIES)
                .mapNotNull { it.categoryId.toLongOrNull()?.takeIf { id -> id > 0L } }
            val startupMovieIds = AppPrefs.csvToCategoryIds(
                AppPrefs.startupMovieCategoriesFlow(context).first()
            )
            val startupSeriesIds = AppPrefs.csvToCategoryIds(
                AppPrefs.startupSeriesCategoriesFlow(context).first()
            )
            val priorityKeys = ProviderCatalogPlan.priority(
                startupMovieIds,
                startupSeriesIds,
                movieProviderIds,
                seriesProviderIds
            )
            // This set limits the retry and only-key inputs to categories the provider still
            // lists.
            val availableCategories = ProviderCatalogPlan.allProviderCategories(
                movieProviderIds,
                seriesProviderIds
            ).toSet()
            // distinct keeps the first occurrence of each key, so with priority retry keys [A] and
            // remaining keys [B, A, C] the order is [A, B, C].
            val orderedKeys = if (onlyKeys.isNotEmpty()) {
                onlyKeys.filter { it in availableCategories }.distinct()
            } else {
                (priorityRetryKeys.filter { it in availableCategories } +
                    ProviderCatalogPlan.remaining(priorityKeys, movieProviderIds, seriesProviderIds)).distinct()
            }

            // An offset at or past the end, from a shorter list or no categories at all, goes
            // straight to finishing.
            if (offset < orderedKeys.size) {
                val timeoutMs = if (ProviderAccountsStore.activeProviderTypeNow(context) == ProviderType.STALKER) {
                    STALKER_CATEGORY_TIMEOUT_MS
                } else {
                    XTREAM_CATEGORY_TIMEOUT_MS
                }
                // One category per worker run.
                val batch = orderedKeys.drop(offset).take(1)
                for ((batchIndex, key) in batch.withIndex()) {
                    val index = offset + batchIndex
                    val mediaLabel = mediaLabel(context, key.type)
                    SyncProgressStore.show(
                        context,
                        context.uiText(R.string.runtime_remaining_categories),
                        context.uiText(R.string.runtime_value_category_value, mediaLabel, key.categoryId),
                        index.toLong(),
                        orderedKeys.size.toLong()
                    )
                    try {
                        Log.i(TAG, "Backfill pass=$retryPass category ${index + 1}/${orderedKeys.size}: ${key.type}/${key.categoryId}")
                        // A timeout yields null, which becomes false, and a false result from
                        // syncProviderCategory ends in the same timeout exception.
                        val completed = withTimeoutOrNull(timeoutMs) {
                            repo.syncProviderCategory(key, forceProviderRows)
                        } ?: false
                        if (!completed) throw IllegalStateException("Provider category request timed out")
                        // A key that failed in an earlier run and now succeeds stops counting as a
                        // failure.
                        failedKeys.remove(key)
                        val loadedCount = repo.categoryLocalCount(key.type, key.categoryId)
                        SyncProgressStore.show(
                            context,
                            context.uiText(R.string.runtime_remaining_categories),
                            context.uiText(R.string.runtime_value_loaded_value_items, mediaLabel, loadedCount),
                            (index + 1).toLong(),
                            orderedKeys.size.toLong()
                        )
                        // yield gives the coroutine a point to notice a cancelled worker between
                        // categories.
                        yield()
                    } catch (e: Throwable) {
                        // Cancellation is rethrown so a stopped worker ends the run rather than
                        // being recorded as a failed category.
                        if (e is CancellationException) throw e
                        failedKeys.add(key)
                        SyncProgressStore.show(
                            context,
                            context.uiText(R.string.runtime_remaining_categories),
                            context.uiText(
                                R.string.runtime_value_skipped_value,
                                mediaLabel,
                                e.message ?: context.uiText(R.string.runtime_unknown_error_af6321ca)
                            ),
                            (index + 1).toLong(),
                            orderedKeys.size.toLong()
                        )
                        // The category error is only logged and reported, and the chain keeps
                        // going to the next key.
                        Log.w(TAG, "Backfill category failed type=${key.type} category=${key.categoryId}", e)
                    }
                }

                // With offset 4 and one key in the batch, nextOffset is 5, and if the list holds 5
                // keys this run finishes the pass.
                val nextOffset = offset + batch.size
                if (nextOffset >= orderedKeys.size) {
                    finishOrRetryFailures(context, repo, failedKeys.toList(), retryPass, forceProviderRows)
                } else {
                    // The refresh policy decides whether this step also rebuilds the matched rails
                    // before the next run is scheduled.
                    if (ProviderBackfillRefreshPolicy.shouldRefreshMatchedRails(offset, nextOffset, orderedKeys.size)) {
                        refreshMatchedRailsCheckpoint(context, repo, nextOffset, orderedKeys.size)
                    }
                    SyncScheduler.runProviderBackfill(
                        context,
                        nextOffset,
                        false,
                        priorityRetryKeys,
                        failedKeys,
                        onlyKeys,
                        retryPass,
                        forceProviderRows
                    )
                }
            } else {
                finishOrRetryFailures(context, repo, failedKeys.toList(), retryPass, forceProviderRows)
            }
            // Category failures still return success here, because they are handled by retry
            // passes rather than WorkManager retries.
            Result.success()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Log.w(TAG, "Provider backfill failed at offset=$offset pass=$retryPass", e)
            SyncProgressStore.complete(
                context,
                context.uiText(R.string.runtime_refresh_failed_cached_catalog_preserved)
            )
            // runAttemptCount starts at 0, so attempts 0 and 1 ask for a retry and attempt 2 gives
            // up with success, ending the chain.
            if (runAttemptCount < MAX_WORKER_RETRIES) Result.retry() else Result.success()
        }
    }

    /**
     * Rebuilds the matched discovery rails partway through a pass, and a failure here is only
     * logged so the category chain is never interrupted.
     */
    private suspend fun refreshMatchedRailsCheckpoint(
        context: Context,
        repo: CatalogRepository,
        completedCategories: Int,
        totalCategories: Int
    ) {
        SyncProgressStore.show(
            context,
            context.uiText(R.string.runtime_cloud_catalog),
            context.uiText(R.string.runtime_keep_only_provider_stream_titles),
            completedCategories.toLong(),
            totalCategories.toLong()
        )
        try {
            val matched = repo.rebuildMatchedDiscoveryRailsFromCloudCatalog()
            Log.i(TAG, "Refreshed provider-only rails after $completedCategories/$totalCategories categories; matched=$matched")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Log.w(TAG, "Intermediate provider/cloud rail refresh skipped", e)
        }
    }

    /**
     * If failures remain and passes are left, it restarts at offset 0 with onlyKeys set to the
     * failures and an empty failure list. With a limit of 2, a failure in pass 0 leads to pass 1,
     * then pass 2, and after that the final step runs with the count of failures still unresolved.
     */
    private suspend fun finishOrRetryFailures(
        context: Context,
        repo: CatalogRepository,
        failedKeys: List<ProviderCategoryKey>,
        retryPass: Int,
        forceProviderRows: Boolean
    ) {
        if (failedKeys.isNotEmpty() && retryPass < MAX_FAILED_CATEGORY_RETRY_PASSES) {
            Log.w(
                TAG,
                "Retrying ${failedKeys.size} failed provider categories, pass=${retryPass + 1}"
            )
            SyncScheduler.runProviderBackfill(
                context = context,
                offset = 0,
                replace = false,
                failedKeys = emptyList(),
                onlyKeys = failedKeys,
                retryPass = retryPass + 1,
                forceProviderRows = forceProviderRows
            )
        } else {
            finishProviderBackfill(context, repo, failedKeys.size)
        }
    }

    /**
     * Runs the closing steps in order: cloud snapshot preload, prune, rail rebuild, then the
     * completion flag and the final status. The preload, prune and rail rebuild each catch their
     * own errors, so one failing step does not skip the later ones.
     */
    private suspend fun finishProviderBackfill(
        context: Context,
        repo: CatalogRepository,
        unresolvedFailures: Int
    ) {
        SyncProgressStore.show(
            context,
            context.uiText(R.string.runtime_cloud_catalog),
            context.uiText(R.string.runtime_final_metadata_sync),
            0L,
            0L
        )
        try {
            repo.preloadFullCloudCatalog(forceRefresh = false)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Log.w(TAG, "Final full cloud snapshot retry skipped", e)
        }
        // The prune only runs when every category synced in the last pass.
        if (unresolvedFailures == 0) {
            try {
                repo.pruneProviderCatalogToCurrentCategories()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Log.w(TAG, "Provider stale-row prune skipped", e)
            }
        }
        SyncProgressStore.show(
            context,
            context.uiText(R.string.runtime_cloud_catalog),
            context.uiText(R.string.runtime_keep_only_provider_stream_titles),
            0L,
            0L
        )
        // A failed rebuild counts as 0 filtered streams instead of ending the method.
        val filtered = try {
            repo.rebuildMatchedDiscoveryRailsFromCloudCatalog()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Log.w(TAG, "Final provider/cloud filter skipped", e)
            0
        }
        val providerComplete = unresolvedFailures == 0
        // The flag is written before the cloud check, so provider completeness is stored even when
        // the cloud catalog is incomplete.
        repo.setProviderBackfillComplete(providerComplete)
        val cloudComplete = repo.isCloudCatalogComplete()
        // Either kind of incompleteness ends with the failure message and leaves the last sync
        // time unchanged.
        if (!providerComplete || !cloudComplete) {
            Log.w(TAG, "Catalog finished with $unresolvedFailures unresolved provider categories; cached rows are preserved")
            SyncProgressStore.complete(
                context,
                context.uiText(R.string.runtime_refresh_failed_cached_catalog_preserved)
            )
            return
        }
        // The last sync time is only recorded when both the provider and the cloud catalogs are
        // complete.
        AppPrefs.setLastSyncMs(context, System.currentTimeMillis())
        SyncProgressStore.complete(
            context,
            context.uiText(R.string.runtime_cloud_catalog_filtered_value_streams, filtered)
        )
    }

    /**
     * Any type other than MOVIE is labelled as series.
     */
    private fun mediaLabel(context: Context, type: CatalogType): String {
        return context.uiText(
            if (type == CatalogType.MOVIE) R.string.runtime_movies_label else R.string.runtime_series_label
        )
    }

    companion object {
        private const val TAG = "ProviderBackfill"
        /**
         * The number of WorkManager retries allowed after the first failed attempt of a single
         * run.
         */
        private const val MAX_WORKER_RETRIES = 2
        const val UNIQUE_NAME = "provider_catalog_backfill_chain"
        const val KEY_OFFSET = "offset"
        const val KEY_RETRY_PASS = "retry_pass"
        const val KEY_FORCE_PROVIDER_ROWS = "force_provider_rows"
        const val KEY_PRIORITY_RETRY_KEYS = "priority_retry_keys"
        const val KEY_ONLY_KEYS = "only_keys"
        const val KEY_FAILED_KEYS = "failed_keys"
        private const val STALKER_BATCH_SIZE = 1
        private const val XTREAM_BATCH_SIZE = 1
        /**
         * Budget for one category sync on non-Stalker providers, two minutes.
         */
        private val XTREAM_CATEGORY_TIMEOUT_MS: Long = TimeUnit.MINUTES.toMillis(2)
        /**
         * Stalker categories get six minutes before the sync counts as timed out.
         */
        private val STALKER_CATEGORY_TIMEOUT_MS: Long = TimeUnit.MINUTES.toMillis(6)
        /**
         * Passes over failed categories allowed after the first full pass.
         */
        private const val MAX_FAILED_CATEGORY_RETRY_PASSES = 2
    }
}
