package com.example.tviptv.catalog

import androidx.paging.Pager
import androidx.paging.PagingData
import androidx.paging.map
import com.example.tviptv.cloud.IptvCloudConfig
import com.example.tviptv.db.CatalogMetaDao
import com.example.tviptv.db.CatalogMetaEntity
import com.example.tviptv.db.CloudCatalogTitleDao
import com.example.tviptv.db.DiscoveryRailDao
import com.example.tviptv.db.SeriesDao
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.util.MediaCatalogFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class CatalogRepository(
    private val series: SeriesDao,
    private val meta: CatalogMetaDao,
    private val discoveryRails: DiscoveryRailDao,
    private val cloudTitles: CloudCatalogTitleDao
) {

    fun seriesAllPager(
        query: String,
        sort: SortMode,
        yearMin: Int = 0,
        yearMax: Int = 0
    ): Flow<PagingData<LibraryItem>> = Pager(
        config = CatalogPaging.standard(),
        pagingSourceFactory = {
            if (query.isNotBlank()) {
                // A non-blank query takes precedence and the sort mode is ignored. A bound of 0
                // means unset, so the filtered query runs when either bound is nonzero.
                if (yearMin != 0 || yearMax != 0) series.searchPagingFiltered(ftsQuery(query), yearMin, yearMax)
                else series.searchPaging(ftsQuery(query))
            } else {
                when (sort) {
                    SortMode.AZ -> if (yearMin != 0 || yearMax != 0) series.pagingAllAzFiltered(yearMin, yearMax) else series.pagingAllAz()
                    SortMode.RECENT -> if (yearMin != 0 || yearMax != 0) series.pagingAllRecentFiltered(yearMin, yearMax) else series.pagingAllRecent()
                    SortMode.YEAR_DESC -> if (yearMin != 0 || yearMax != 0) series.pagingAllYearDescFiltered(yearMin, yearMax) else series.pagingAllYearDesc()
                }
            }
        }
    ).flow.map { data -> data.map { it.toSeriesLibraryItem() } }

    /**
     * Skipped titles are dropped after the limit is applied, so the result can hold fewer than
     * limit items.
     */
    suspend fun seriesPreviewRecentAll(limit: Int = 4): List<LibraryItem> = withContext(Dispatchers.IO) {
        series.recentAllLimit(limit)
            .filter { !MediaCatalogFilter.shouldSkipTitle(it.name) }
            .map { it.toSeriesLibraryItem() }
    }

    /** Maps a movie rail key to a sort order over the local catalog. */
    fun moviesFastRailPager(railKey: String): Flow<PagingData<LibraryItem>> {
        // The match is case-insensitive, and unknown keys fall back to RECENT.
        val mode = when (railKey.lowercase()) {
            "popular", "trending" -> SortMode.RECENT
            "top_rated", "now_playing", "upcoming" -> SortMode.YEAR_DESC
            else -> SortMode.RECENT
        }
        // The empty query always selects the sorted path, never search.
        return moviesAllPager("", mode)
    }

    /** Maps a series rail key to a sort order over the local catalog. */
    fun seriesFastRailPager(railKey: String): Flow<PagingData<LibraryItem>> {
        // The match is case-insensitive, and unknown keys fall back to RECENT.
        val sort = when (railKey.lowercase()) {
            "popular", "trending" -> SortMode.RECENT
            "top_rated", "on_the_air" -> SortMode.YEAR_DESC
            "airing_today" -> SortMode.YEAR_DESC
            else -> SortMode.RECENT
        }
        return seriesAllPager("", sort)
    }

    fun moviesDiscoveryRailPager(railKey: String): Flow<PagingData<LibraryItem>> = Pager(
        config = CatalogPaging.standard(),
        pagingSourceFactory = { discoveryRails.movieRailPaging(railKey) }
    ).flow.map { data -> data.map { it.toMovieLibraryItem() } }

    fun seriesDiscoveryRailPager(railKey: String): Flow<PagingData<LibraryItem>> = Pager(
        config = CatalogPaging.standard(),
        pagingSourceFactory = { discoveryRails.seriesRailPaging(railKey) }
    ).flow.map { data -> data.map { it.toSeriesLibraryItem() } }

    suspend fun discoveryRailCount(mediaType: String, railKey: String): Int = withContext(Dispatchers.IO) {
        discoveryRails.countRail(mediaType, railKey)
    }

    suspend fun hasDiscoveryRail(mediaType: String, railKey: String = "popular"): Boolean =
        withContext(Dispatchers.IO) {
            discoveryRails.countRail(mediaType, railKey) > 0
        }

    suspend fun moviesMatchedCloudRailItems(railKey: String, limit: Int = 200): List<LibraryItem> =
        cloudMovieRailItems(railKey, limit)

    suspend fun seriesMatchedCloudRailItems(railKey: String, limit: Int = 200): List<LibraryItem> =
        cloudSeriesRailItems(railKey, limit)

    suspend fun cloudMovieRailItems(railKey: String, limit: Int = 200): List<LibraryItem> =
        withContext(Dispatchers.IO) {
            cloudTitles.movieRailTitles(railKey, limit).map { it.toLibraryItem() }
        }

    suspend fun cloudSeriesRailItems(railKey: String, limit: Int = 200): List<LibraryItem> =
        withContext(Dispatchers.IO) {
            cloudTitles.seriesRailTitles(railKey, limit).map { it.toLibraryItem() }
        }

    suspend fun isProviderBackfillComplete(): Boolean = withContext(Dispatchers.IO) {
        providerBackfillCompleteFlag()
    }

    suspend fun setProviderBackfillComplete(complete: Boolean) {
        withContext(Dispatchers.IO) {
            meta.put(CatalogMetaEntity("provider_backfill:complete", if (complete) "1" else "0"))
            // The version is rewritten on every call, including when marking incomplete, so both
            // keys always carry the current version.
            meta.put(CatalogMetaEntity("provider_backfill:version", "3"))
        }
    }

    fun matchedDiscoveryRailsRevisionFlow(): Flow<Long> =
        meta.observe("provider_cloud_filter:last").map { it?.toLongOrNull() ?: 0L }

    suspend fun isCloudCatalogComplete(): Boolean = withContext(Dispatchers.IO) {
        // With the cloud disabled, the catalog always reports complete, so callers never wait on a
        // sync that will not run.
        if (!IptvCloudConfig.ENABLED) return@withContext true
        if (meta.get("discovery:complete") != "1") return@withContext false
        // The discovery flag alone is not enough; at least one cloud title must also be stored.
        cloudTitles.countAll() > 0
    }

    // The backfill only counts as complete when it was written with the current version (3).
    private suspend fun providerBackfillCompleteFlag(): Boolean {
        if (meta.get("provider_backfill:complete") != "1") return false
        // This must match the version written in setProviderBackfillComplete; if the two differ, a
        // stored complete flag always reads as incomplete.
        return meta.get("provider_backfill:version")?.toIntOrNull() == 3
    }
}
