/*
 * Loads the user's startup movie and series categories in a chain of short background jobs, then
 * warms the cloud catalog and starts the remaining provider backfill. Each run builds a priority
 * queue from the saved startup selections and the provider's category lists. It loads one slice of
 * that queue, then either schedules the next run and returns, or goes on to the cloud and backfill
 * phase once the queue is used up. Only the input data carries state between runs: the offset into
 * the queue and the set of failed keys, encoded with ProviderCatalogPlan. The queue is rebuilt on
 * every run, so an offset points at the same key only if the queue comes out in the same order
 * each time.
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
import com.example.tviptv.providers.ProviderAccountsStore
import com.example.tviptv.providers.ProviderType
import com.example.tviptv.xtream.Category
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.yield

/**
 * A WorkManager coroutine worker. Each run either ends by scheduling the next run or finishes the
 * whole startup pipeline.
 */
class StartupCatalogWarmupWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val context = applicationContext
        // With no saved credentials there is nothing to load, so the work ends as a success and is
        // not retried.
        val creds = AppPrefs.credsFlow(context).first()
            ?: return Result.success()
        val includeRest = inputData.getBoolean(KEY_INCLUDE_REST, false)
        val forceProviderRows = inputData.getBoolean(KEY_FORCE_PROVIDER_ROWS, false)
        val refreshCategories = inputData.getBoolean(KEY_REFRESH_CATEGORY_LISTS, false)
        // A missing or negative offset is clamped to 0, so the run starts at the head of the
        // queue.
        val priorityOffset = inputData.getInt(KEY_PRIORITY_OFFSET, 0).coerceAtLeast(0)
        // LinkedHashSet keeps insertion order and drops duplicates. Keys that failed in earlier
        // runs of the chain carry over here and are extended or trimmed below.
        val priorityFailedKeys = LinkedHashSet(
            ProviderCatalogPlan.decode(inputData.getString(KEY_PRIORITY_FAILED_KEYS))
        )

        return try {
            val repository = ServiceLocator.getCatalogRepository(context, creds)
            val providerBackfillComplete = repository.isProviderBackfillComplete()
            // For example, includeRest true, forceProviderRows false and backfill already complete
            // gives false. With forceProviderRows true, the backfill runs again even when
            // complete. With includeRest false, there is never a backfill.
            val shouldBackfillProvider = includeRest &&
                (forceProviderRows || !providerBackfillComplete)
            // Only the first run of a chain does these steps. Follow-up runs are scheduled with
            // refreshCategoryLists false, so the lists are refreshed at most once per chain.
            if (priorityOffset == 0) {
                if (shouldBackfillProvider) {
                    // Mark the provider backfill as pending so it is queued again below.
                    repository.setProviderBackfillComplete(false)
                }
                if (refreshCategories) {
                    // Each refresh failure is logged and swallowed, so a failed movie refresh
                    // neither blocks the series refresh nor aborts the warmup. Cancellation is
                    // rethrown so the work can still be stopped.
                    runCatching { repository.refreshCategories(CatalogType.MOVIE) }
                        .onFailure {
                            if (it is CancellationException) throw it
                            Log.w(TAG, "Movie category refresh failed", it)
                        }
                    runCatching { repository.refreshCategories(CatalogType.SERIES) }
                        .onFailure {
                            if (it is CancellationException) throw it
                            Log.w(TAG, "Series category refresh failed", it)
                        }
                }
            }
            // These run before the lists are read below. Unlike the refreshes, a failure here is
            // not caught locally and goes to the outer retry handler.
            repository.ensureCategoriesLoaded(CatalogType.MOVIE)
            repository.ensureCategoriesLoaded(CatalogType.SERIES)
            val availableMovieIds = repository
                .listCatalogCategoriesForSync(CatalogType.MOVIE)
                .categoryIds()
            val availableSeriesIds = repository
                .listCatalogCategoriesForSync(CatalogType.SERIES)
                .categoryIds()

            // The categories selected for startup loading, matched against the available ones.
            val selectedMovieIds = AppPrefs.csvToCategoryIds(
                AppPrefs.startupMovieCategoriesFlow(context).first()
            )
            val selectedSeriesIds = AppPrefs.csvToCategoryIds(
                AppPrefs.startupSeriesCategoriesFlow(context).first()
            )
            // The ordered queue of type and category keys to preload. Its size is the total shown
            // in progress, and priorityOffset indexes into it.
            val loadKeys = ProviderCatalogPlan.priority(
                startupMovies = selectedMovieIds,
                startupSeries = selectedSeriesIds,
                providerMovies = availableMovieIds,
                providerSeries = availableSeriesIds
            )
            // With an empty queue, the offset check below is false (0 < 0), so the run goes
            // straight to the cloud phase after this notice.
            if (loadKeys.isEmpty()) {
                SyncProgressStore.show(
                    appContext = context,
                    phase = context.uiText(R.string.runtime_default_categories),
                    detail = context.uiText(R.string.runtime_no_categories_selected),
                    current = 0L,
                    total = 0L
                )
            }
            val loadTotal = loadKeys.size

            // False once the offset has reached the end of the queue. That run then skips loading
            // and finishes the pipeline.
            if (priorityOffset < loadTotal) {
                // Stalker categories get a longer per-category timeout than Xtream ones.
                val isStalker =
                    ProviderAccountsStore.activeProviderTypeNow(context) == ProviderType.STALKER
                val categoryTimeoutMillis = if (isStalker) {
                    STALKER_CATEGORY_TIMEOUT_MS
                } else {
                    XTREAM_CATEGORY_TIMEOUT_MS
                }
                val batchSize = if (isStalker) {
                    STALKER_PRIORITY_BATCH_SIZE
                } else {
                    XTREAM_PRIORITY_BATCH_SIZE
                }
                // Both batch sizes are 1, so each run loads one category. For example, offset 3
                // with a 10-key queue takes the key at index 3 and reports it as 4/10.
                val batch = loadKeys.drop(priorityOffset).take(batchSize)
                batch.forEachIndexed { index, key ->
                    val absoluteIndex = priorityOffset + index
                    val position = absoluteIndex + 1
                    val mediaLabel = mediaLabel(context, key.type)
                    SyncProgressStore.show(
                        appContext = context,
                        phase = context.uiText(R.string.runtime_default_categories),
                        detail = context.uiText(
                            R.string.runtime_value_category_value,
                            mediaLabel,
                            key.categoryId
                        ),
                        current = absoluteIndex.toLong(),
                        total = loadTotal.toLong()
                    )
                    try {
                        Log.i(
                            TAG,
                            "Priority category $position/$loadTotal: ${key.type}/${key.categoryId}"
                        )
                        // A false or timed-out result counts as a category failure.
                        val outcome = withTimeoutOrNull(categoryTimeoutMillis) {
                            repository.preloadProviderCategory(
                                type = key.type,
                                categoryId = key.categoryId,
                                puroMode = forceProviderRows
                            )
                        } ?: false
                        if (!outcome) {
                            // Throwing here sends a false result into the catch below, so it
                            // shares the skip handling and lands in the failed set. The message is
                            // shown to the user as the reason.
                            throw IllegalStateException(
                                "Provider category request timed out"
                            )
                        }
                        // A retried run can reach a key that an earlier attempt recorded as
                        // failed. Removing it keeps the set to keys whose latest load failed.
                        priorityFailedKeys.remove(key)
                        repository.markCategoryUsed(key.type, key.categoryId)
                        val itemCount = repository.categoryLocalCount(key.type, key.categoryId)
                        SyncProgressStore.show(
                            appContext = context,
                            phase = context.uiText(R.string.runtime_default_categories),
                            detail = context.uiText(
                                R.string.runtime_value_loaded_value_items,
                                mediaLabel,
                                itemCount
                            ),
                            current = position.toLong(),
                            total = loadTotal.toLong()
                        )
                        // Suspension point between categories, so cancellation is noticed before
                        // the next key.
                        yield()
                    } catch (error: Throwable) {
                        // Every other error only skips this key. One bad category never fails the
                        // run or stops the chain.
                        if (error is CancellationException) throw error
                        // Continue to the next category; the failed key is kept for the backfill.
                        priorityFailedKeys.add(key)
                        SyncProgressStore.show(
                            appContext = context,
                            phase = context.uiText(R.string.runtime_default_categories),
                            detail = context.uiText(
                                R.string.runtime_value_skipped_value,
                                mediaLabel,
                                error.message ?: context.uiText(R.string.runtime_unknown_error_af6321ca)
                            ),
                            current = position.toLong(),
                            total = loadTotal.toLong()
                        )
                        Log.w(
                            TAG,
                            "Priority category failed type=${key.type} category=${key.categoryId}",
                            error
                        )
                    }
                }

                // Continue the queue in a fresh job so every batch has its own scheduling boundary.
                val nextOffset = priorityOffset + batch.size
                if (nextOffset < loadTotal) {
                    // The next slice runs as a separate job with the advanced offset and the
                    // failed keys so far. Returning right away leaves the cloud and backfill phase
                    // to the last run of the chain.
                    SyncScheduler.runPostDefaultCatalogWarmup(
                        context = context,
                        includeRest = includeRest,
                        forceProviderRows = forceProviderRows,
                        refreshCategoryLists = false,
                        priorityOffset = nextOffset,
                        priorityFailedKeys = priorityFailedKeys
                    )
                    return Result.success()
                }
            }

            // Reached once per chain, when the queue is exhausted or empty.
            SyncProgressStore.show(
                appContext = context,
                phase = context.uiText(R.string.runtime_cloud_catalog),
                detail = context.uiText(R.string.runtime_loading_cloud_rows),
                current = 0L,
                total = 0L
            )
            // A cloud preload failure is logged and skipped, so the rail rebuild and backfill
            // still run. The refresh is forced only when provider rows are forced.
            runCatching {
                repository.preloadFullCloudCatalog(forceRefresh = forceProviderRows)
            }.onFailure {
                if (it is CancellationException) throw it
                Log.w(TAG, "Cloud browse warmup skipped", it)
            }

            // Build the discovery rails from the cloud catalog right away.
            runCatching { repository.rebuildMatchedDiscoveryRailsFromCloudCatalog() }
                .onFailure {
                    if (it is CancellationException) throw it
                    Log.w(TAG, "Initial provider-only rail build skipped", it)
                }

            // The remaining provider categories are preloaded in the background.
            if (shouldBackfillProvider) {
                SyncProgressStore.show(
                    appContext = context,
                    phase = context.uiText(R.string.runtime_background),
                    detail = context.uiText(R.string.runtime_starting_remaining_category_preload),
                    current = 0L,
                    total = 0L
                )
                // The backfill receives every key that failed in the priority batches.
                SyncScheduler.runProviderBackfill(
                    context = context,
                    failedKeys = priorityFailedKeys,
                    forceProviderRows = forceProviderRows
                )
            } else if (repository.isProviderBackfillComplete() &&
                repository.isCloudCatalogComplete()
            ) {
                AppPrefs.setLastSyncMs(context, System.currentTimeMillis())
            }

            // Marks the progress display finished. Runs whether or not a backfill was just
            // scheduled.
            SyncProgressStore.complete(
                appContext = context,
                message = context.uiText(R.string.runtime_default_categories_ready)
            )
            Result.success()
        } catch (error: Throwable) {
            // Retry a bounded number of times, then finish without failing the work.
            if (error is CancellationException) throw error
            // Only errors outside the per-category handling reach here, such as repository setup,
            // category loading or listing, or scheduling the next run.
            Log.w(
                TAG,
                "Startup catalog pipeline failed at priority offset=$priorityOffset",
                error
            )
            SyncProgressStore.complete(
                appContext = context,
                message = context.uiText(R.string.runtime_refresh_failed_cached_catalog_preserved)
            )
            // runAttemptCount starts at 0, so attempts 0 and 1 retry and the third run ends as a
            // success. The cached catalog stays in place and the work is not reported as failed.
            if (runAttemptCount < MAX_WORKER_RETRIES) Result.retry() else Result.success()
        }
    }

    /**
     * Any type other than MOVIE gets the series label.
     */
    private fun mediaLabel(context: Context, type: CatalogType): String =
        context.uiText(
            if (type == CatalogType.MOVIE) R.string.runtime_movies_label
            else R.string.runtime_series_label
        )

    /**
     * Keeps only ids that parse as positive numbers. For example, "12" becomes 12, while "0", "-3"
     * and "abc" are dropped.
     */
    private fun List<Category>.categoryIds(): List<Long> = mapNotNull { category ->
        category.categoryId.toLongOrNull()?.takeIf { it > 0L }
    }

    companion object {
        private const val TAG = "StartupCatalogWarmup"
        /**
         * Per-category time limits: 2 minutes for Xtream and 6 minutes for Stalker.
         */
        private val XTREAM_CATEGORY_TIMEOUT_MS: Long = TimeUnit.MINUTES.toMillis(2)
        private val STALKER_CATEGORY_TIMEOUT_MS: Long = TimeUnit.MINUTES.toMillis(6)
        private const val XTREAM_PRIORITY_BATCH_SIZE = 1
        private const val STALKER_PRIORITY_BATCH_SIZE = 1
        private const val MAX_WORKER_RETRIES = 2
        /**
         * Input-data keys read at the start of doWork. The offset and failed-key values change on
         * every chained run.
         */
        const val KEY_INCLUDE_REST = "include_rest"
        const val KEY_FORCE_PROVIDER_ROWS = "force_provider_rows"
        const val KEY_REFRESH_CATEGORY_LISTS = "refresh_category_lists"
        const val KEY_PRIORITY_OFFSET = "priority_offset"
        const val KEY_PRIORITY_FAILED_KEYS = "priority_failed_keys"
        const val MAX_STARTUP_CATEGORIES = 15
        const val UNIQUE_NAME = "startup_catalog_warmup"
    }
}
