package com.example.tviptv.catalog

import androidx.room.withTransaction
import com.example.tviptv.db.CatalogDatabase
import com.example.tviptv.db.CatalogMetaDao
import com.example.tviptv.db.CatalogMetaEntity
import com.example.tviptv.db.CloudCatalogTitleDao
import com.example.tviptv.db.DiscoveryRailEntity
import com.example.tviptv.util.MediaCatalogFilter
import com.example.tviptv.util.MediaTitleNormalizer
import java.text.Normalizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

class CatalogRepository(
    private val db: CatalogDatabase,
    private val meta: CatalogMetaDao,
    private val cloudTitles: CloudCatalogTitleDao
) {

    /**
     * Returns "" when the title is rejected. For example, a parsed title "Amélie & the Part 2"
     * becomes "amelieand2".
     */
    private fun matchTitleKey(raw: String): String {
        val cleanTitle = MediaTitleNormalizer.parse(raw).cleanTitle
        // Uses the raw string when parsing leaves a blank title.
        val parsedTitle = cleanTitle.takeIf { it.isNotBlank() } ?: raw
        if (MediaTitleNormalizer.isBadDisplayTitle(parsedTitle)) return ""
        if (MediaCatalogFilter.shouldSkipTitle(parsedTitle)) return ""
        val decomposed = Normalizer.normalize(parsedTitle, Normalizer.Form.NFD)
        val diacritics = Regex("\\p{Mn}+")
        return diacritics.replace(decomposed, "")
            .lowercase()
            .replace("&", " and ")
            .replace(Regex("\\b(?:the|a|an)\\b"), " ")
            .replace(Regex("\\b(?:part|pt)\\b"), " ")
            .replace(Regex("[^a-z0-9]+"), "")
            .trim()
    }

    suspend fun rebuildMatchedDiscoveryRailsFromCloudCatalog(): Int = withContext(Dispatchers.IO) {
        var totalRows = 0
        // One timestamp is shared by every rail row, every metadata backfill and the meta entry.
        val now = System.currentTimeMillis()
        allowedCloudMovieRailKeys().forEach { railKey ->
            val rows = cloudTitles.listRailAll("movie", railKey)
            // The capacity is capped so huge rails don't preallocate. The list still grows past
            // 500.
            val buffered = ArrayList<DiscoveryRailEntity>(rows.size.coerceAtMost(500))
            var position = 0
            rows.forEach { row ->
                val match = matchMovieCloudTitle(row) ?: return@forEach
                // Counts only matched rows, so positions run 1..n with no gaps.
                position++
                buffered.add(
                    DiscoveryRailEntity(
                        kind = "movie", railKey = railKey,
                        refId = match.streamId, position = position,
                        tmdbId = row.tmdbId?.takeIf { it > 0L }, updatedAtMs = now
                    )
                )
                // Backfill metadata on the matched title from the cloud row.
                applyMovieCloudTitleMetadata(match, row, now)
            }
            // One transaction per rail.
            db.withTransaction { replaceRailRows(railKey, buffered) }
            totalRows += buffered.size
            // Between rails, lets other coroutines run and cancellation take effect.
            yield()
        }
        allowedCloudSeriesRailKeys().forEach { railKey ->
            val rows = cloudTitles.listRailAll("series", railKey)
            val buffered = ArrayList<DiscoveryRailEntity>(rows.size.coerceAtMost(500))
            var position = 0
            rows.forEach { row ->
                val match = matchSeriesCloudTitle(row) ?: return@forEach
                position++
                buffered.add(
                    DiscoveryRailEntity(
                        kind = "series", railKey = railKey,
                        refId = match.seriesId, position = position,
                        tmdbId = row.tmdbId?.takeIf { it > 0L }, updatedAtMs = now
                    )
                )
                applySeriesCloudTitleMetadata(match, row, now)
            }
            db.withTransaction { replaceRailRows(railKey, buffered) }
            totalRows += buffered.size
            yield()
        }
        // Written only after every rail of both kinds has been replaced.
        meta.put(CatalogMetaEntity("provider_cloud_filter:last", now.toString()))
        totalRows
    }

}
