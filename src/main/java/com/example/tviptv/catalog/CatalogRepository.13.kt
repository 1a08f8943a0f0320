package com.example.tviptv.catalog

import androidx.room.withTransaction
import com.example.tviptv.cloud.CloudDiscoveryRailBundle
import com.example.tviptv.cloud.IptvCloudApi
import com.example.tviptv.cloud.IptvCloudConfig
import com.example.tviptv.db.CatalogDatabase
import com.example.tviptv.db.CatalogMetaDao
import com.example.tviptv.db.CatalogMetaEntity
import com.example.tviptv.db.CloudCatalogTitleDao
import java.util.concurrent.CancellationException

class CatalogRepository(
    private val db: CatalogDatabase,
    private val meta: CatalogMetaDao,
    private val cloudTitles: CloudCatalogTitleDao
) {
    companion object

    private suspend fun preloadCloudBootstrap(cloud: IptvCloudApi): Int {
        // Failures count as "no data", but cancellation is passed on.
        val response = runCatching {
            cloud.discoveryBootstrap(
                IptvCloudConfig.APP_KEY,
                80
            )
        }.onFailure { if (it is CancellationException) throw it }.getOrNull()
        if (response == null || !response.ok) return 0
        val movie = response.rails?.movie.orEmpty()
        val series = response.rails?.series.orEmpty()
        if (movie.isEmpty() && series.isEmpty()) return 0

        var total = 0
        total += saveBootstrapRails("movie", movie)
        total += saveBootstrapRails("series", series)

        if (total > 0) {
            // A missing or blank version falls back to the current time in milliseconds; it is
            // written only when at least one row was saved.
            val version = response.manifest?.version.orEmpty().ifBlank { System.currentTimeMillis().toString() }
            meta.put(CatalogMetaEntity("discovery:manifest:version", version))
        }
        return total
    }

    private suspend fun saveBootstrapRails(mediaType: String, rails: List<CloudDiscoveryRailBundle>): Int {
        val now = System.currentTimeMillis()
        var total = 0
        for (rail in rails) {
            // Trimmed so keys differing only by surrounding spaces share one rail.
            val railKey = rail.key.trim()
            if (railKey.isBlank()) continue
            // Positions start at 1 and follow the item's index in the response, so items dropped
            // by the mapping leave gaps in the numbering.
            val rows = rail.items.mapIndexedNotNull { index, item ->
                item.toCloudCatalogTitleEntity(mediaType, railKey, index + 1, now)
            }
            if (rows.isEmpty()) continue
            val before = cloudTitles.countRail(mediaType, railKey)
            val replace = canReplaceCachedRows(before, rows.size)
            // Upsert and prune run in one transaction so readers never see the rail half updated.
            db.withTransaction {
                if (replace) {
                    cloudTitles.replaceRail(mediaType, railKey, rows)
                } else {
                    cloudTitles.upsertAll(rows)
                    // Keeps at least 80 rows: a 30-row rail keeps up to 80 cached rows, while a
                    // 120-row rail keeps all 120.
                    cloudTitles.pruneRailBeyond(
                        mediaType = mediaType,
                        railKey = railKey,
                        keepLimit = maxOf(rows.size, 80)
                    )
                }
            }
            total += rows.size
        }
        return total
    }

    private suspend fun preloadOneCloudRail(
        cloud: IptvCloudApi,
        mediaType: String,
        railKey: String,
        expectedCount: Int,
        force: Boolean
    ): Int {
        // A failed count reads as 0, so the rail is then downloaded; cancellation is still
        // rethrown.
        val before = runCatching { cloudTitles.countRail(mediaType, railKey) }
            .onFailure { if (it is CancellationException) throw it }
            .getOrDefault(0)
        // Skip the download when the cached rail is already complete enough.
        if (!force && before > 0 && (expectedCount <= 0 || before >= expectedCount)) return 0
        val response = runCatching {
            cloud.discoveryRail(
                IptvCloudConfig.APP_KEY,
                mediaType,
                railKey,
                200
            )
        }.onFailure { if (it is CancellationException) throw it }.getOrNull()
        val rows = response?.items.orEmpty()
        // An empty or failed response leaves the cached rail untouched.
        if (response == null || !response.ok || rows.isEmpty()) return 0

        val now = System.currentTimeMillis()
        val entities = rows.mapIndexedNotNull { index, item ->
            item.toCloudCatalogTitleEntity(mediaType, railKey, index + 1, now)
        }
        if (entities.isEmpty()) return 0

        val replace = canReplaceCachedRows(before, entities.size)
        db.withTransaction {
            if (replace) {
                cloudTitles.replaceRail(mediaType, railKey, entities)
            } else {
                cloudTitles.upsertAll(entities)
                // Same rule as the bootstrap path, with a floor of 200 rows.
                cloudTitles.pruneRailBeyond(
                    mediaType = mediaType,
                    railKey = railKey,
                    keepLimit = maxOf(entities.size, 200)
                )
            }
        }
        return entities.size
    }

}
