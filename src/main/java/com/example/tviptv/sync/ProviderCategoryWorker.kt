/*
 * Loads one category from the worker input: a type name and a category ID. The work runs only if
 * saved credentials exist. It shows an indeterminate 0/0 "loading" message, calls
 * ensureCategoryFresh under a timeout, then shows 1/1 with either the local item count or a
 * timed-out notice. Missing credentials, an unknown type or a non-positive ID end the work as
 * success without loading anything. uniqueName builds a work name that differs per type and
 * category ID.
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
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.CancellationException

/**
 * Loads a single provider category in the background and reports progress.
 * Failures and timeouts are logged and never fail the work request.
 */
class ProviderCategoryWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val context = applicationContext
        // Without credentials there is nothing to load, and returning success avoids a retry.
        val creds = AppPrefs.credsFlow(context).first() ?: return Result.success()
        val typeName = inputData.getString(KEY_TYPE).orEmpty()
        val categoryId = inputData.getLong(KEY_CATEGORY_ID, 0L)
        val type = runCatching { CatalogType.valueOf(typeName) }.getOrNull() ?: return Result.success()
        if (categoryId <= 0L) return Result.success()
        return try {
            val repo = ServiceLocator.getCatalogRepository(context, creds)
            val section = when (type) {
                CatalogType.MOVIE -> context.uiText(R.string.runtime_movies_label)
                CatalogType.SERIES -> context.uiText(R.string.runtime_series_label)
                CatalogType.LIVE -> context.uiText(R.string.runtime_tv_label)
            }
            SyncProgressStore.show(
                context,
                context.uiText(R.string.runtime_category),
                context.uiText(R.string.runtime_value_loading_category_value, section, categoryId),
                0L,
                0L
            )
            // On timeout, withTimeoutOrNull cancels the refresh and yields null, so completed
            // becomes false.
            val completed = withTimeoutOrNull(CATEGORY_TIMEOUT_MS) {
                repo.ensureCategoryFresh(type, categoryId)
                true
            } == true
            // The count is read even after a timeout, but only the completed message uses it.
            val count = repo.categoryLocalCount(type, categoryId)
            val status = if (completed) {
                context.uiText(R.string.runtime_value_loaded_value_items, section, count)
            } else {
                context.uiText(R.string.runtime_value_timed_out_try_later, section)
            }
            SyncProgressStore.show(
                context,
                context.uiText(R.string.runtime_category),
                status,
                1L,
                1L
            )
            Result.success()
        } catch (t: CancellationException) {
            throw t
        } catch (t: Throwable) {
            // Any other failure is logged and reported as success, so WorkManager never retries
            // this category.
            Log.w(TAG, "Provider category load skipped type=$type category=$categoryId", t)
            Result.success()
        }
    }

    companion object {
        private const val TAG = "ProviderCategoryWorker"
        /**
         * 120,000 ms equals two minutes per category.
         */
        private const val CATEGORY_TIMEOUT_MS = 120_000L
        const val KEY_TYPE = "type"
        const val KEY_CATEGORY_ID = "category_id"

        fun uniqueName(type: CatalogType, categoryId: Long): String =
            "provider_category_${type.name}_$categoryId"
    }
}
