/*
 * Warms provider-only metadata in the background by reading the stored credentials, getting a
 * catalog repository for them, preloading the full cloud catalog and then rebuilding the matched
 * Discovery rails. A failure is logged and reported as success; cancellation is rethrown.
 */
package com.example.tviptv.sync

import android.content.Context
import android.util.Log

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.example.tviptv.AppPrefs
import com.example.tviptv.ServiceLocator
import com.example.tviptv.catalog.CatalogRepository
import com.example.tviptv.prefs.XtreamCreds

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.first

/**
 * Background warm-up for provider-only metadata. Failures are logged and the work still
 * reports success; cancellation is propagated.
 */
class MetadataWarmupWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        return try {
            val ctx = applicationContext
            // Only the current credentials value is read; if it is null there is no account, so
            // the work ends at once.
            val creds: XtreamCreds = AppPrefs.credsFlow(ctx).first() ?: return Result.success()
            val catalog: CatalogRepository = ServiceLocator.getCatalogRepository(ctx, creds)
            // If the preload fails, the rail rebuild is skipped, because both steps sit in the
            // same runCatching block.
            runCatching {
                catalog.preloadFullCloudCatalog(false)
                catalog.rebuildMatchedDiscoveryRailsFromCloudCatalog()
            }.onFailure { error ->
                if (error is CancellationException) throw error
                Log.w(TAG, "Provider-only metadata warm-up skipped", error)
            }
            Result.success()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            Log.w(TAG, "Metadata warm-up skipped", error)
            Result.success()
        }
    }

    companion object {
        private const val TAG = "MetadataWarmupWorker"
        const val UNIQUE_NAME = "metadata_warmup"
    }
}
