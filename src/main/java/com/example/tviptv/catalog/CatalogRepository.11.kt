package com.example.tviptv.catalog

import android.content.Context
import android.util.Log
import com.example.tviptv.cloud.IptvCloudClient
import com.example.tviptv.cloud.IptvCloudConfig
import com.example.tviptv.db.CatalogMetaDao
import com.example.tviptv.db.CatalogMetaEntity
import com.example.tviptv.db.CloudCatalogTitleDao
import com.example.tviptv.db.SeriesDao
import com.example.tviptv.provider.ProviderLoadPolicy
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CatalogRepository(
    private val context: Context,
    private val series: SeriesDao,
    private val meta: CatalogMetaDao,
    private val cloudTitles: CloudCatalogTitleDao,
    internal val TTL_48H: Long
) {

    companion object

    // Full cloud catalog preload: reads the discovery state, decides whether the local cache is
    // still fresh, syncs movie and series pages and records the results. When the paged snapshot
    // is incomplete it falls back to the bootstrap preload and then to per-rail preloads.
    private suspend fun preloadFullCloudCatalogLocked(force: Boolean): Int = withContext(Dispatchers.IO) {
        if (!IptvCloudConfig.ENABLED) return@withContext 0
        val nowMs = System.currentTimeMillis()
        val localTotal = try {
            cloudTitles.countAll()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            0
        }
        val localSync = meta.get("discovery:last_sync")?.toLongOrNull() ?: 0L
        val localComplete = meta.get("discovery:complete") == "1"
        // The sync is skipped only when not forced, the last run finished complete, and the policy
        // judges the cache fresh.
        if (!force && localComplete &&
            ProviderLoadPolicy.isLocalCacheFresh(localTotal, localSync, nowMs, TTL_48H)
        ) return@withContext 0

        val cloud = IptvCloudClient.api(context.applicationContext)
        // One stamp is shared by both media types, so movie and series rows from this run carry
        // the same value.
        val syncStamp = System.currentTimeMillis()
        val movieSnapshot = syncPagedCloudMediaType(cloud, "movie", syncStamp)
        val seriesSnapshot = syncPagedCloudMediaType(cloud, "series", syncStamp)
        if (!movieSnapshot.complete || !seriesSnapshot.complete) {
            // Do not lose local rows when cloud discovery ended early.
            // Mark the new snapshot incomplete and keep old cache visible.
            meta.put(CatalogMetaEntity("discovery:complete", "0"))
            Log.w(
                "CatalogRepository",
                "Paged cloud snapshot incomplete movie=" +
                    "${movieSnapshot.complete}/${movieSnapshot.total} series=" +
                    "${seriesSnapshot.complete}/${seriesSnapshot.total}; keeping cached rows"
            )
            val bootstrapped = preloadCloudBootstrap(cloud)
            // Per-rail preloads run only when the bootstrap inserted nothing.
            if (bootstrapped > 0) return@withContext bootstrapped

            val manifest = try {
                cloud.discoveryManifest(IptvCloudConfig.APP_KEY)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                null
            }
            // A manifest that answered but is not ok ends the run with 0. A failed fetch (null)
            // still falls through to the allowed rail keys.
            if (manifest != null && !manifest.ok) return@withContext 0
            val movieRails = manifest?.rails?.movie.orEmpty().filter { it.key.isNotBlank() }
            val seriesRails = manifest?.rails?.series.orEmpty().filter { it.key.isNotBlank() }
            // Without manifest rails, fall back to the allowed rail keys with no expected count.
            val movieTargets = if (movieRails.isNotEmpty()) {
                movieRails.map { it.key to it.count }
            } else {
                allowedCloudMovieRailKeys().map { it to 0 }
            }
            val seriesTargets = if (seriesRails.isNotEmpty()) {
                seriesRails.map { it.key to it.count }
            } else {
                allowedCloudSeriesRailKeys().map { it to 0 }
            }
            var inserted = 0
            for ((railKey, expectedCount) in movieTargets) {
                inserted += preloadOneCloudRail(cloud, "movie", railKey, expectedCount, force)
            }
            for ((railKey, expectedCount) in seriesTargets) {
                inserted += preloadOneCloudRail(cloud, "series", railKey, expectedCount, force)
            }
            return@withContext inserted
        }
        // Blank versions are dropped. For example, "m7" and "" give "m7", "m7" and "s3" give
        // "m7:s3", and two blanks give the sync stamp.
        val version = listOf(movieSnapshot.version, seriesSnapshot.version)
            .filter { it.isNotBlank() }
            .joinToString(":")
            .ifBlank { syncStamp.toString() }
        meta.put(CatalogMetaEntity("discovery:manifest:version", version))
        meta.put(CatalogMetaEntity("discovery:movie:total", movieSnapshot.total.toString()))
        meta.put(CatalogMetaEntity("discovery:series:total", seriesSnapshot.total.toString()))
        meta.put(CatalogMetaEntity("discovery:complete", "1"))
        // This records when the sync finished, not the shared syncStamp.
        meta.put(CatalogMetaEntity("discovery:last_sync", System.currentTimeMillis().toString()))
        // Returns only the rows imported by the two paged syncs.
        movieSnapshot.imported + seriesSnapshot.imported
    }
}
