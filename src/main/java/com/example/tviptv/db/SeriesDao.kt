/*
 * Reads and writes the series table, joining the series_fts full-text table by rowid and
 * discovery_rails by itemId. A refresh writes rows through upsertAll and then prunes a category
 * with deleteStaleCategoryRows, which keeps only rows whose updated_at equals the refresh version,
 * so that stamp must be written first. Browsing uses PagingSource queries in three orders
 * (recency, year, A–Z), each per category or across all rows, plus inclusive year-range variants.
 * Capped lists, LIKE and FTS search, id-based projections into smaller row classes and a metadata
 * update cover the remaining lookups.
 */
package com.example.tviptv.db

import androidx.paging.PagingSource
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SeriesDao {

    /**
     * Returns null when no row has this id; the tmdb_id lookup below also returns null on no match
     * and returns an arbitrary row if several share one.
     */
    @Query("SELECT * FROM series WHERE seriesId = :seriesId LIMIT 1")
    suspend fun byId(seriesId: Long): SeriesEntity?

    @Query("SELECT * FROM series WHERE tmdb_id = :tmdbId LIMIT 1")
    suspend fun byTmdbId(tmdbId: Long): SeriesEntity?


    @Query("SELECT COUNT(*) FROM series")
    suspend fun countAll(): Int

    @Query("SELECT COUNT(*) FROM series WHERE categoryId = :categoryId")
    suspend fun countByCategory(categoryId: Long): Int

    /**
     * A title counts as bad when null, empty after trimming spaces, or starting with 'Unknown #';
     * LIKE matches that prefix ignoring ASCII case.
     */
    @Query("SELECT COUNT(*) FROM series WHERE name IS NULL OR TRIM(name) = '' OR name LIKE 'Unknown #%'")
    suspend fun countBadTitles(): Int



    // ===== Debug/diagnostics helpers =====

    @Query("SELECT poster_url FROM series WHERE categoryId = :categoryId ORDER BY rowid ASC LIMIT 1")
    suspend fun samplePosterByCategory(categoryId: Long): String?

    @Query("DELETE FROM series WHERE categoryId = :categoryId")
    suspend fun clearCategory(categoryId: Long)

    /**
     * Keeps only rows whose categoryId appears in categoryIds and deletes the rest in one
     * statement.
     */
    @Query("DELETE FROM series WHERE categoryId NOT IN (:categoryIds)")
    suspend fun clearExceptCategories(categoryIds: List<Long>)

    @Query("DELETE FROM series")
    suspend fun clearAll()

    /**
     * A null updated_at counts as stale: "!=" against NULL gives NULL, so it needs its own
     * test. Returns the number of deleted rows.
     */
    @Query("DELETE FROM series WHERE categoryId = :categoryId AND (updated_at IS NULL OR updated_at != :refreshVersion)")
    suspend fun deleteStaleCategoryRows(categoryId: Long, refreshVersion: Long): Int

    /**
     * Returns how many rows were removed; ids with no row are ignored.
     */
    @Query("DELETE FROM series WHERE seriesId IN (:ids)")
    suspend fun deleteByIds(ids: List<Long>): Int

    // ===== Paging =====

    @Query("""
        SELECT * FROM series
        WHERE categoryId = :categoryId
        ORDER BY CASE WHEN added_at IS NULL THEN 1 ELSE 0 END,
                 added_at DESC,
                 updated_at DESC,
                 name COLLATE NOCASE ASC
    """)
    /**
     * Rows with added_at come first, newest first; ties fall back to newer updated_at, then name
     * ignoring ASCII case. Example: added_at 200, null, 100 sorts as 200, 100, null.
     */
    fun pagingByCategoryRecent(
        categoryId: Long
    ): PagingSource<Int, SeriesEntity>

    @Query("""
        SELECT * FROM series
        WHERE categoryId = :categoryId
        ORDER BY name COLLATE NOCASE ASC
    """)
    /**
     * Sorts on name alone, ignoring ASCII case, so 'alpha' and 'Beta' order as alpha, Beta rather
     * than by byte value.
     */
    fun pagingByCategoryAz(
        categoryId: Long
    ): PagingSource<Int, SeriesEntity>

    @Query("""
        SELECT * FROM series
        ORDER BY CASE WHEN added_at IS NULL THEN 1 ELSE 0 END,
                 added_at DESC,
                 updated_at DESC,
                 name COLLATE NOCASE ASC
    """)
    /**
     * Same recency order as the per-category query, across every category.
     */
    fun pagingAllRecent(): PagingSource<Int, SeriesEntity>

    // Filtered variants (year range, inclusive).
    @Query("""
        SELECT * FROM series
        WHERE categoryId = :categoryId
                    AND (:yearMin IS NULL OR year >= :yearMin)
                    AND (:yearMax IS NULL OR year <= :yearMax)
        ORDER BY CASE WHEN added_at IS NULL THEN 1 ELSE 0 END,
                 added_at DESC,
                 updated_at DESC,
                 name COLLATE NOCASE ASC
    """)
    /**
     * A row with a null year fails both comparisons, so each filtered query here drops it.
     * Example: yearMin 2000 and yearMax 2005 keep 2000 through 2005 and exclude rows without a
     * year.
     */
    fun pagingByCategoryRecentFiltered(
        categoryId: Long,
        yearMin: Int,
        yearMax: Int
    ): PagingSource<Int, SeriesEntity>

    @Query("""
        SELECT * FROM series
        WHERE categoryId = :categoryId
                    AND (:yearMin IS NULL OR year >= :yearMin)
                    AND (:yearMax IS NULL OR year <= :yearMax)
        ORDER BY CASE WHEN year IS NULL THEN 1 ELSE 0 END,
                 year DESC,
                 name COLLATE NOCASE ASC
    """)
    /**
     * Newest year first, ties broken by case-insensitive name, applied after the range filter.
     */
    fun pagingByCategoryYearDescFiltered(
        categoryId: Long,
        yearMin: Int,
        yearMax: Int
    ): PagingSource<Int, SeriesEntity>

    @Query("""
        SELECT * FROM series
        WHERE categoryId = :categoryId
                    AND (:yearMin IS NULL OR year >= :yearMin)
                    AND (:yearMax IS NULL OR year <= :yearMax)
        ORDER BY name COLLATE NOCASE ASC
    """)
    fun pagingByCategoryAzFiltered(
        categoryId: Long,
        yearMin: Int,
        yearMax: Int
    ): PagingSource<Int, SeriesEntity>

    @Query("""
        SELECT * FROM series
        WHERE (:yearMin IS NULL OR year >= :yearMin)
          AND (:yearMax IS NULL OR year <= :yearMax)
        ORDER BY CASE WHEN added_at IS NULL THEN 1 ELSE 0 END,
                 added_at DESC,
                 updated_at DESC,
                 name COLLATE NOCASE ASC
    """)
    fun pagingAllRecentFiltered(
        yearMin: Int,
        yearMax: Int
    ): PagingSource<Int, SeriesEntity>

    @Query("""
        SELECT * FROM series
        WHERE (:yearMin IS NULL OR year >= :yearMin)
          AND (:yearMax IS NULL OR year <= :yearMax)
        ORDER BY CASE WHEN year IS NULL THEN 1 ELSE 0 END,
                 year DESC,
                 name COLLATE NOCASE ASC
    """)
    fun pagingAllYearDescFiltered(
        yearMin: Int,
        yearMax: Int
    ): PagingSource<Int, SeriesEntity>

    @Query("""
        SELECT * FROM series
        WHERE (:yearMin IS NULL OR year >= :yearMin)
          AND (:yearMax IS NULL OR year <= :yearMax)
        ORDER BY name COLLATE NOCASE ASC
    """)
    fun pagingAllAzFiltered(
        yearMin: Int,
        yearMax: Int
    ): PagingSource<Int, SeriesEntity>

    // ===== Paging (stable default sort: year DESC, then name) =====

    @Query("""
        SELECT * FROM series
        WHERE categoryId = :categoryId
        ORDER BY CASE WHEN year IS NULL THEN 1 ELSE 0 END,
                 year DESC,
                 name COLLATE NOCASE ASC
    """)
    /**
     * Rows without a year go last; the rest run from newest year down, names breaking ties.
     * Example: 2021, null, 2019 sorts as 2021, 2019, null.
     */
    fun pagingByCategoryYearDesc(
        categoryId: Long
    ): PagingSource<Int, SeriesEntity>

    @Query("""
        SELECT * FROM series
        ORDER BY CASE WHEN year IS NULL THEN 1 ELSE 0 END,
                 year DESC,
                 name COLLATE NOCASE ASC
    """)
    fun pagingAllYearDesc(): PagingSource<Int, SeriesEntity>

    @Query("""
        SELECT * FROM series
        ORDER BY name COLLATE NOCASE ASC
    """)
    fun pagingAllAz(): PagingSource<Int, SeriesEntity>

    // ===== Quick lists (no paging) =====

    @Query("""
        SELECT * FROM series
        WHERE (:categoryId IS NULL OR categoryId = :categoryId)
        ORDER BY CASE WHEN added_at IS NULL THEN 1 ELSE 0 END,
                 added_at DESC,
                 updated_at DESC
        LIMIT :limit
    """)
    /**
     * Same recency order as paging, capped at limit and limited to categoryId, with no name
     * tiebreak, so rows equal on both timestamps come back in unspecified order.
     */
    suspend fun recentByCategoryLimit(categoryId: Long, limit: Int): List<SeriesEntity>

    @Query("SELECT * FROM series ORDER BY CASE WHEN added_at IS NULL THEN 1 ELSE 0 END, added_at DESC, updated_at DESC LIMIT :limit")
    suspend fun recentAllLimit(limit: Int): List<SeriesEntity>

    /**
     * Orders by updated_at alone; SQLite sorts nulls lowest, so rows without it come last here.
     */
    @Query("SELECT * FROM series ORDER BY updated_at DESC LIMIT :limit")
    suspend fun updatedAllLimit(limit: Int): List<SeriesEntity>

    /**
     * Newest year first with yearless rows last; rows sharing a year have no tiebreak.
     */
    @Query("SELECT * FROM series ORDER BY CASE WHEN year IS NULL THEN 1 ELSE 0 END, year DESC LIMIT :limit")
    suspend fun newestYearLimit(limit: Int): List<SeriesEntity>

    @Query("SELECT * FROM series ORDER BY CASE WHEN rating IS NULL THEN 1 ELSE 0 END, rating DESC LIMIT :limit")
    suspend fun topRatedLimit(limit: Int): List<SeriesEntity>

    @Query("SELECT * FROM series ORDER BY name COLLATE NOCASE ASC LIMIT :limit")
    suspend fun azAllLimit(limit: Int): List<SeriesEntity>

    // ===== Lite search (no paging) =====

    @Query(
        """
        SELECT * FROM series
        WHERE name LIKE '%' || :query || '%'
        ORDER BY CASE WHEN added_at IS NULL THEN 1 ELSE 0 END,
                 added_at DESC,
                 updated_at DESC,
                 name COLLATE NOCASE ASC
        LIMIT :limit
        """
    )
    /**
     * Substring match on name: % and _ inside query act as LIKE wildcards, and ASCII letters match
     * regardless of case, so 'the' matches 'The Office'.
     */
    suspend fun searchProviderSnapshot(
        query: String,
        limit: Int
    ): List<SeriesEntity>

    @Query(
        """
        SELECT * FROM series
        WHERE normalized_title LIKE :normalizedTitle || '%'
          AND (:year IS NULL OR year IS NULL OR ABS(year - :year) <= 1)
        ORDER BY CASE WHEN added_at IS NULL THEN 1 ELSE 0 END,
                 added_at DESC,
                 name COLLATE NOCASE ASC, year DESC
        LIMIT :limit
        """
    )
    /**
     * Prefix match on normalized_title, so the caller must pass a title normalized the same way.
     * The year passes when either side is null or the two differ by at most one: year 2010 accepts
     * 2009, 2010 and 2011.
     */
    suspend fun variantsByNormalizedTitle(
        normalizedTitle: String,
        year: Int?,
        limit: Int
    ): List<SeriesEntity>

    @Query(
        """
        SELECT * FROM series
        WHERE rowid IN (
            SELECT rowid FROM series_fts WHERE series_fts MATCH :query LIMIT :limit
        )
        ORDER BY CASE WHEN added_at IS NULL THEN 1 ELSE 0 END,
                 added_at DESC,
                 updated_at DESC,
                 name COLLATE NOCASE ASC
        """
    )
    /**
     * Relies on series_fts rowids equalling series rowids. LIMIT applies to FTS matches before the
     * outer ORDER BY, so the result is the first limit matches the index yields, then sorted by
     * recency; query uses MATCH syntax, not LIKE patterns.
     */
    suspend fun searchProviderSnapshotFts(
        query: String,
        limit: Int
    ): List<SeriesEntity>

    /**
     * No ORDER BY, so which match comes back depends on the FTS index order.
     */
    @Query("SELECT * FROM series WHERE rowid IN (SELECT rowid FROM series_fts WHERE series_fts MATCH :query LIMIT 1)")
    /** Presence check via FTS: returns the first match or null. */
    suspend fun findFirstByFts(query: String): SeriesEntity?

    @Query(
        """
        SELECT * FROM series
        WHERE categoryId = :categoryId
        ORDER BY CASE WHEN year IS NULL THEN 1 ELSE 0 END,
                 year DESC,
                 name COLLATE NOCASE ASC
        LIMIT 500
        """
    )
    /**
     * Returns at most 500 rows in year order; larger categories are cut off silently.
     */
    suspend fun listByCategorySnapshot(categoryId: Long): List<SeriesEntity>

    @Query(
        """
        SELECT seriesId, name, poster_url AS posterUrl, tmdb_id AS tmdbId, year, plot AS overview, rating,
               backdrop_url AS backdropUrl, metadata_updated_at AS metadataUpdatedAt
        FROM series WHERE seriesId IN (:ids)
        """
    )
    /**
     * Column aliases make each row match SeriesProviderState property names, with plot read as
     * overview; ids with no row are absent from the list.
     */
    suspend fun providerStateByIds(ids: List<Long>): List<SeriesProviderState>

    /**
     * Every id in the category, in no guaranteed order.
     */
    @Query("SELECT seriesId FROM series WHERE categoryId = :categoryId")
    suspend fun idsInCategory(categoryId: Long): List<Long>

    /**
     * Aliases map snake_case columns onto SeriesDiffRow properties; a missing id yields no row.
     */
    @Query("SELECT seriesId, name, providerTitle, poster_url AS posterUrl, tmdb_id AS tmdbId, added_at AS addedAt, year, categoryId FROM series WHERE seriesId IN (:ids)")
    suspend fun diffRowsByIds(ids: List<Long>): List<SeriesDiffRow>

    @Query(
        """
        SELECT seriesId, name, poster_url AS posterUrl, year
        FROM series
        WHERE seriesId IN (:ids)
        """
    )
    /**
     * Projection of id, name, poster and year only, for callers needing no other columns.
     */
    suspend fun liteByIds(ids: List<Long>): List<SeriesLite>

    // ===== Paging search =====

    @Query(
        """
        SELECT * FROM series
        WHERE rowid IN (
            SELECT rowid FROM series_fts WHERE series_fts MATCH :query
        )
        ORDER BY CASE WHEN year IS NULL THEN 1 ELSE 0 END, year DESC, name COLLATE NOCASE ASC
        """
    )
    /**
     * FTS matches in year order with yearless rows last; unlike the snapshot search there is no
     * limit.
     */
    fun searchPaging(
        query: String
    ): PagingSource<Int, SeriesEntity>

    @Query(
        """
        SELECT * FROM series
        WHERE rowid IN (
            SELECT rowid FROM series_fts WHERE series_fts MATCH :query
        )
        AND (:yearMin IS NULL OR year >= :yearMin)
        AND (:yearMax IS NULL OR year <= :yearMax)
        ORDER BY CASE WHEN year IS NULL THEN 1 ELSE 0 END, year DESC, name COLLATE NOCASE ASC
        """
    )
    /**
     * Same search narrowed to the inclusive year range.
     */
    fun searchPagingFiltered(
        query: String,
        yearMin: Int,
        yearMax: Int
    ): PagingSource<Int, SeriesEntity>

    /**
     * REPLACE deletes any conflicting row and inserts the new one, so every column comes from the
     * passed entity and values not carried in it are lost.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<SeriesEntity>)

    @Query(
        """
        SELECT * FROM series
        WHERE seriesId IN (SELECT itemId FROM discovery_rails WHERE mediaType = 'series' AND railKey IN (:railKeys))
        ORDER BY CASE WHEN year IS NULL THEN 1 ELSE 0 END,
                 year DESC,
                 name COLLATE NOCASE ASC
        """
    )
    /**
     * A series listed in several matching rails comes back once, since the IN subquery only tests
     * membership; only rail rows with mediaType 'series' count.
     */
    suspend fun listCloudRailSeriesForSync(railKeys: List<String>): List<SeriesEntity>

    /**
     * Selects rows in the given rails that are missing a plot, counting a blank string as
     * missing.
     */
    @Query(
        """
        SELECT * FROM series
        WHERE seriesId IN (SELECT itemId FROM discovery_rails WHERE mediaType = 'series' AND railKey IN (:railKeys))
          AND (plot IS NULL OR TRIM(plot) = '')
        ORDER BY CASE WHEN year IS NULL THEN 1 ELSE 0 END,
                 year DESC,
                 name COLLATE NOCASE ASC
        LIMIT :limit
        """
    )
    /**
     * Same rail filter and year order as the sync list, capped at limit.
     */
    suspend fun listCloudRailSeriesNeedingMetadata(
        railKeys: List<String>,
        limit: Int
    ): List<SeriesEntity>

    @Query(
        """
        SELECT * FROM series
        WHERE tmdb_id IS NOT NULL
          AND (plot IS NULL OR TRIM(plot) = '' OR backdrop_url IS NULL OR TRIM(backdrop_url) = '')
        ORDER BY CASE WHEN year IS NULL THEN 1 ELSE 0 END,
                 year DESC,
                 name COLLATE NOCASE ASC
        LIMIT :limit
        """
    )
    /**
     * Only rows already linked to TMDB qualify, and each must lack a plot or a backdrop, with null
     * or blank counting as missing.
     */
    suspend fun listSeriesNeedingMetadata(limit: Int): List<SeriesEntity>

    @Query(
        """
        UPDATE series
        SET name = :name,
            poster_url = :posterUrl,
            year = :year,
            tmdb_id = :tmdbId,
            plot = :overview,
            rating = :rating,
            backdrop_url = :backdropUrl,
            metadata_updated_at = :metadataUpdatedAt,
            updated_at = :updatedAt
        WHERE seriesId = :seriesId
        """
    )
    /**
     * Overwrites every listed column, so a null argument clears the stored value; categoryId and
     * added_at stay untouched, and an unknown seriesId changes nothing.
     */
    suspend fun updateMetadata(
        seriesId: Long,
        name: String,
        posterUrl: String?,
        year: Int?,
        tmdbId: Long?,
        overview: String?,
        rating: Double?,
        backdropUrl: String?,
        metadataUpdatedAt: Long?,
        updatedAt: Long
    )

    @Query("SELECT * FROM series")
    suspend fun listAllForSync(): List<SeriesEntity>


}
