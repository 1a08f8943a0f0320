/*
 * Returns a series' episodes from the local table while its refresh stamp is fresh under TTL_48H.
 * Otherwise it fetches from the provider, stores the episodes and the stamp, and rereads the
 * table, falling back to cached rows if the fetch fails.
 */
package com.example.tviptv.catalog

import android.util.Log
import com.example.tviptv.db.CatalogMetaEntity
import com.example.tviptv.provider.ProviderLoadPolicy
import com.example.tviptv.xtream.SeriesInfoResponse
import java.util.concurrent.CancellationException

internal suspend fun CatalogRepository.seriesInfoCachedBody(
    seriesId: Long,
): SeriesInfoResponse {
    val now = System.currentTimeMillis()
    val metaKey = "episodes:$seriesId"
    // A missing or unparseable stamp reads as 0L.
    val fetchedAt = meta.get(metaKey)?.toLongOrNull() ?: 0L
    val cachedEpisodes = episodes.bySeries(seriesId)
    // Serve the cached episodes only while the last completed refresh is still within the TTL.
    if (cachedEpisodes.isNotEmpty() && ProviderLoadPolicy.isSuccessfulCheckpointFresh(
            lastSuccessfulRefreshMs = fetchedAt,
            nowMs = now,
            ttlMs = TTL_48H,
        )
    ) {
        return cachedEpisodes.toSeriesInfo()
    }

    val fresh = try {
        provider.seriesInfo(seriesId)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        // With nothing cached there is no fallback, so the error propagates.
        if (cachedEpisodes.isEmpty()) throw error
        Log.w(
            "CatalogRepository",
            "seriesInfo refresh failed for $seriesId; serving ${cachedEpisodes.size} cached episodes",
            error,
        )
        return cachedEpisodes.toSeriesInfo()
    }
    persistEpisodes(seriesId, fresh, now)
    meta.put(CatalogMetaEntity(metaKey, now.toString()))
    // Rereading returns what was stored rather than the raw response.
    return episodes.bySeries(seriesId).toSeriesInfo()
}
