/*
 * Room data access for the movies table and its full-text index, movies_fts. Reads return either
 * bounded suspend lists for rails, search and metadata work, or PagingSource queries. The paging
 * queries share one category-or-all shape and differ only in sort order and an optional year
 * window. Writes replace whole rows, patch the metadata columns by streamId, or delete by id,
 * category or staleness. Two rail queries split rail movies into those still needing metadata and
 * those ready for sync.
 */
package com.example.tviptv.db

import androidx.paging.PagingSource
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface MovieDao {
  /**
   * COALESCE sends movies without addedAt to the end. streamId DESC breaks ties, so the
   * order is fully determined for equal dates.
   */
  @Query("""
    SELECT * FROM movies
    WHERE categoryId = :categoryId
    ORDER BY COALESCE(addedAt, 0) DESC, streamId DESC
    LIMIT :limit
  """)
  suspend fun recentByCategoryLimit(categoryId: Long, limit: Int): List<MovieEntity>

  @Query("""
    SELECT * FROM movies
    ORDER BY COALESCE(addedAt, 0) DESC, streamId DESC
    LIMIT :limit
  """)
  /**
   * Uses the same order as recentByCategoryLimit, but across every category.
   */
  suspend fun recentAllLimit(limit: Int): List<MovieEntity>

  @Query("""
    SELECT m.* FROM movies m
    WHERE m.streamId IN (:ids)
  """)
  /**
   * Selects every column and lets Room fill the fields MovieLite declares; ids with no row are
   * simply absent from the result.
   */
  suspend fun liteByIds(ids: List<Long>): List<MovieLite>

  @Query("""
    SELECT m.* FROM movies m
    WHERE m.streamId IN (:ids)
  """)
  /**
   * Loads the MovieDiffRow fields for the given ids; an id with no stored row yields nothing.
   */
  suspend fun diffRowsByIds(ids: List<Long>): List<MovieDiffRow>

  /**
   * Matches the query anywhere in any of three title columns. Ranking: name prefix first, then
   * providerTitle prefix, then shorter names. Next come rows with a non-empty posterUrl, since any
   * text sorts above '' descending. Last, higher tmdbId, with missing ids counted as 0.
   */
  @Query("""
    SELECT *
    FROM movies
    WHERE name LIKE '%' || :query || '%'
       OR COALESCE(providerTitle, '') LIKE '%' || :query || '%'
       OR COALESCE(normalizedTitle, '') LIKE '%' || :query || '%'
    ORDER BY
      CASE WHEN name LIKE :query || '%' THEN 0 ELSE 1 END,
      CASE WHEN COALESCE(providerTitle, '') LIKE :query || '%' THEN 0 ELSE 1 END,
      length(name),
      COALESCE(posterUrl, '') DESC,
      COALESCE(tmdbId, 0) DESC
    LIMIT :limit
  """)
  suspend fun searchProviderSnapshot(query: String, limit: Int): List<MovieEntity>

  @Query("""
    SELECT m.*
    FROM movies_fts AS fts
    JOIN movies AS m ON m.rowid = fts.rowid
    WHERE movies_fts MATCH :query
    LIMIT :limit
  """)
  /**
   * Full-text lookup through movies_fts, joined back to movies on rowid. The query uses FTS MATCH
   * syntax rather than LIKE, and there is no ORDER BY, so SQLite decides the row order.
   */
  suspend fun searchProviderSnapshotFts(query: String, limit: Int): List<MovieEntity>

  @Query("SELECT * FROM movies WHERE streamId = :streamId LIMIT 1") suspend fun byId(streamId: Long): MovieEntity?

  @Query("""
    SELECT m.* FROM movies_fts AS fts
    JOIN movies AS m ON m.rowid = fts.rowid
    WHERE movies_fts MATCH :query
    LIMIT 1
  """)
  /**
   * Single-row form of the FTS lookup; when several rows match, this query does not fix which one
   * comes back.
   */
  suspend fun findFirstByFts(query: String): MovieEntity?

  @Query("SELECT * FROM movies WHERE tmdbId = :tmdbId LIMIT 1")
  suspend fun byTmdbId(tmdbId: Long): MovieEntity?

  @Query("""
    SELECT * FROM movies
    WHERE normalizedTitle = :normalizedTitle
      AND (:year IS NULL OR year = :year OR year IS NULL)
    ORDER BY
      CASE WHEN :year IS NOT NULL AND year = :year THEN 0 ELSE 1 END,
      CASE WHEN COALESCE(rating, 0) > 0 THEN 0 ELSE 1 END,
      posterUrl DESC
    LIMIT :limit
  """)
  /**
   * When year is null, every row with this normalizedTitle qualifies; otherwise only rows with
   * that year or with no year. The exact year sorts first, then rated rows, then posterUrl
   * descending, which puts NULL last in SQLite. Example: for year 2010 with rows from 2010, 2012
   * and no year, the query returns the 2010 row, then the yearless one.
   */
  suspend fun variantsByNormalizedTitle(normalizedTitle: String, year: Int?, limit: Int): List<MovieEntity>

  /**
   * Unlike byTmdbId, this returns every row that shares a listed tmdbId, so one id can yield
   * several movies.
   */
  @Query("SELECT * FROM movies WHERE tmdbId IN (:tmdbIds)")
  suspend fun matchByTmdbIds(tmdbIds: List<Long>): List<MovieTmdbMatch>

  /**
   * A row qualifies if any one of poster, overview or rating is still null; the most recently
   * updated rows come first.
   */
  @Query("SELECT * FROM movies WHERE posterUrl IS NULL OR overview IS NULL OR rating IS NULL ORDER BY updatedAt DESC LIMIT :limit")
  suspend fun listMoviesNeedingMetadata(limit: Int): List<MovieEntity>

  @Query("""
    SELECT *
    FROM movies
    WHERE streamId IN (SELECT itemId FROM discovery_rails WHERE mediaType = 'movie' AND railKey IN (:railKeys))
      AND (posterUrl IS NULL
        OR normalizedTitle IS NULL
        OR COALESCE(metadataUpdatedAt, 0) <= 0)
    ORDER BY updatedAt DESC
    LIMIT :limit
  """)
  /**
   * Rail membership comes from discovery_rails rows of mediaType 'movie'. A metadataUpdatedAt that
   * is null or zero counts as never enriched. This filter is the exact negation of the one in
   * listCloudRailMoviesForSync, so each rail movie lands in exactly one of the two lists.
   */
  suspend fun listCloudRailMoviesNeedingMetadata(railKeys: List<String>, limit: Int): List<MovieEntity>

  @Query("""
    SELECT *
    FROM movies
    WHERE streamId IN (SELECT itemId FROM discovery_rails WHERE mediaType = 'movie' AND railKey IN (:railKeys))
      AND posterUrl IS NOT NULL
      AND normalizedTitle IS NOT NULL
      AND COALESCE(metadataUpdatedAt, 0) > 0
    ORDER BY COALESCE(rating, 0) DESC, updatedAt DESC
  """)
  /**
   * Highest rating first, with a null rating counted as 0, then most recently updated. There is no
   * LIMIT, so every ready rail movie is returned.
   */
  suspend fun listCloudRailMoviesForSync(railKeys: List<String>): List<MovieEntity>

  @Query("SELECT * FROM movies")
  suspend fun listAllForSync(): List<MovieEntity>

  @Query("SELECT * FROM movies WHERE categoryId = :categoryId ORDER BY name")
  suspend fun listByCategorySnapshot(categoryId: Long): List<MovieEntity>

  @Query("SELECT streamId FROM movies WHERE categoryId = :categoryId")
  suspend fun idsInCategory(categoryId: Long): List<Long>

  /**
   * With no ORDER BY, any qualifying poster may be returned; the result is null when the category
   * has none.
   */
  @Query("SELECT posterUrl FROM movies WHERE categoryId = :categoryId AND posterUrl IS NOT NULL AND posterUrl != '' LIMIT 1")
  suspend fun samplePosterByCategory(categoryId: Long): String?

  @Query("SELECT CAST((year / 10) * 10 AS INTEGER) AS decade FROM movies WHERE year IS NOT NULL GROUP BY decade ORDER BY decade DESC LIMIT :limit")
  suspend fun distinctYears(limit: Int): List<Int>

  @Query("SELECT * FROM movies ORDER BY updatedAt DESC LIMIT :limit")
  suspend fun updatedAllLimit(limit: Int): List<MovieEntity>

  /**
   * REPLACE deletes the conflicting row and inserts the new one, so every column comes from the
   * passed entity and nothing is merged with the stored row.
   */
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  suspend fun upsertAll(items: List<MovieEntity>)

  @Query("""
    UPDATE movies
    SET name = :name, posterUrl = :posterUrl, year = :year, tmdbId = :tmdbId, overview = :overview,
        rating = :rating, backdropUrl = :backdropUrl, metadataUpdatedAt = :metadataUpdatedAt, updatedAt = :updatedAt
    WHERE streamId = :streamId
  """)
  /**
   * Overwrites all nine listed columns, so a null argument clears that column. Columns outside the
   * SET list, such as providerTitle, normalizedTitle and categoryId, keep their stored values. A
   * streamId with no row changes nothing.
   */
  suspend fun updateMetadata(
    streamId: Long,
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

  /**
   * Returns how many rows were removed.
   */
  @Query("DELETE FROM movies WHERE streamId IN (:ids)")
  suspend fun deleteByIds(ids: List<Long>): Int

  /**
   * Removes rows in the category whose updatedAt is below refreshVersion, counting a null
   * updatedAt as 0. Rows rewritten with an updatedAt at or above refreshVersion survive. Returns
   * the number of rows deleted.
   */
  @Query("DELETE FROM movies WHERE categoryId = :categoryId AND COALESCE(updatedAt, 0) < :refreshVersion")
  suspend fun deleteStaleCategoryRows(categoryId: Long, refreshVersion: Long): Int

  @Query("DELETE FROM movies WHERE categoryId = :categoryId")
  suspend fun clearCategory(categoryId: Long)

  /**
   * With an empty list, NOT IN () is true for every row in SQLite, so the whole table is cleared.
   */
  @Query("DELETE FROM movies WHERE categoryId NOT IN (:categoryIds)")
  suspend fun clearExceptCategories(categoryIds: List<Long>)

  @Query("""
    SELECT COUNT(*)
    FROM movies
    WHERE name LIKE '%: %'
       OR name LIKE '%[%'
       OR name LIKE '%{%'
       OR name LIKE '%(%'
       OR name LIKE '% | %'
       OR name LIKE '%|%'
       OR name LIKE '% - %'
       OR name LIKE '% – %'
       OR name LIKE '% : %'
  """)
  /**
   * Counts names that contain separator or bracket patterns such as ': ', ' - ', '|', '(' or '['.
   */
  suspend fun countBadTitles(): Int

  @Query("""
    SELECT * FROM movies
    WHERE categoryId = :categoryId
    ORDER BY COALESCE(addedAt, 0) DESC, streamId DESC
  """)
  fun pagingByCategoryRecent(categoryId: Long): PagingSource<Int, MovieEntity>

  @Query("""
    SELECT * FROM movies
    WHERE categoryId = :categoryId
      AND COALESCE(year, 0) BETWEEN :yearMin AND :yearMax
    ORDER BY COALESCE(addedAt, 0) DESC, streamId DESC
  """)
  /**
   * Null years are compared as 0, so they pass only when the window includes 0; a window of
   * 1990..1999 drops a yearless movie. The other Filtered paging queries follow the same rule.
   */
  fun pagingByCategoryRecentFiltered(categoryId: Long, yearMin: Int, yearMax: Int): PagingSource<Int, MovieEntity>

  @Query("SELECT * FROM movies WHERE categoryId = :categoryId ORDER BY name")
  fun pagingByCategoryAz(categoryId: Long): PagingSource<Int, MovieEntity>

  @Query("""
    SELECT * FROM movies
    WHERE categoryId = :categoryId
      AND COALESCE(year, 0) BETWEEN :yearMin AND :yearMax
    ORDER BY name
  """)
  fun pagingByCategoryAzFiltered(categoryId: Long, yearMin: Int, yearMax: Int): PagingSource<Int, MovieEntity>

  /**
   * Newest year first, with null years last because they count as 0; movies with equal years fall
   * back to reverse name order.
   */
  @Query("SELECT * FROM movies WHERE categoryId = :categoryId ORDER BY COALESCE(year, 0) DESC, name DESC")
  fun pagingByCategoryYearDesc(categoryId: Long): PagingSource<Int, MovieEntity>

  @Query("""
    SELECT * FROM movies
    WHERE categoryId = :categoryId
      AND COALESCE(year, 0) BETWEEN :yearMin AND :yearMax
    ORDER BY COALESCE(year, 0) DESC, name DESC
  """)
  fun pagingByCategoryYearDescFiltered(categoryId: Long, yearMin: Int, yearMax: Int): PagingSource<Int, MovieEntity>

  /**
   * The query argument is the whole LIKE pattern, so the caller must supply any % wildcards.
   */
  @Query("SELECT * FROM movies WHERE name LIKE :query COLLATE NOCASE ORDER BY name")
  fun searchPaging(query: String): PagingSource<Int, MovieEntity>

  @Query("""
    SELECT * FROM movies
    WHERE name LIKE :query COLLATE NOCASE
      AND COALESCE(year, 0) BETWEEN :yearMin AND :yearMax
    ORDER BY name
  """)
  fun searchPagingFiltered(query: String, yearMin: Int, yearMax: Int): PagingSource<Int, MovieEntity>

  @Query("SELECT * FROM movies ORDER BY name")
  fun pagingAllAz(): PagingSource<Int, MovieEntity>

  @Query("""
    SELECT * FROM movies
    WHERE COALESCE(year, 0) BETWEEN :yearMin AND :yearMax
    ORDER BY name
  """)
  fun pagingAllAzFiltered(yearMin: Int, yearMax: Int): PagingSource<Int, MovieEntity>

  @Query("SELECT * FROM movies ORDER BY COALESCE(addedAt, 0) DESC, streamId DESC")
  fun pagingAllRecent(): PagingSource<Int, MovieEntity>

  @Query("""
    SELECT * FROM movies
    WHERE COALESCE(year, 0) BETWEEN :yearMin AND :yearMax
    ORDER BY COALESCE(addedAt, 0) DESC, streamId DESC
  """)
  fun pagingAllRecentFiltered(yearMin: Int, yearMax: Int): PagingSource<Int, MovieEntity>

  @Query("SELECT * FROM movies ORDER BY COALESCE(year, 0) DESC, name DESC")
  fun pagingAllYearDesc(): PagingSource<Int, MovieEntity>

  @Query("""
    SELECT * FROM movies
    WHERE COALESCE(year, 0) BETWEEN :yearMin AND :yearMax
    ORDER BY COALESCE(year, 0) DESC, name DESC
  """)
  fun pagingAllYearDescFiltered(yearMin: Int, yearMax: Int): PagingSource<Int, MovieEntity>

  @Query("""
    SELECT *
    FROM movies
    WHERE streamId IN (:ids)
  """)
  /**
   * Selects every column and lets Room map them onto MovieProviderState; ids with no row are
   * absent from the result.
   */
  suspend fun providerStateByIds(ids: List<Long>): List<MovieProviderState>

  @Query("SELECT COUNT(*) FROM movies") suspend fun countAll(): Int

  @Query("SELECT COUNT(*) FROM movies WHERE categoryId = :categoryId")
  suspend fun countByCategory(categoryId: Long): Int

  /**
   * Only rows with both an overview and a backdropUrl qualify. Highest rating comes first, with
   * null counted as 0, then the newer year. The next three queries share this filter.
   */
  @Query("SELECT * FROM movies WHERE overview IS NOT NULL AND backdropUrl IS NOT NULL ORDER BY COALESCE(rating, 0) DESC, COALESCE(year, 0) DESC LIMIT :limit")
  suspend fun topRatedLimit(limit: Int): List<MovieEntity>

  @Query("SELECT * FROM movies WHERE overview IS NOT NULL AND backdropUrl IS NOT NULL ORDER BY COALESCE(year, 0) DESC, COALESCE(rating, 0) DESC LIMIT :limit")
  suspend fun newestYearLimit(limit: Int): List<MovieEntity>

  @Query("SELECT * FROM movies WHERE overview IS NOT NULL AND backdropUrl IS NOT NULL ORDER BY name LIMIT :limit")
  suspend fun azAllLimit(limit: Int): List<MovieEntity>

  @Query("SELECT * FROM movies WHERE overview IS NOT NULL AND backdropUrl IS NOT NULL AND year = :year ORDER BY COALESCE(rating, 0) DESC, name LIMIT :limit")
  suspend fun byYearLimit(year: Int, limit: Int): List<MovieEntity>

  /**
   * Both year bounds are inclusive, and null years never match BETWEEN.
   */
  @Query("SELECT * FROM movies WHERE overview IS NOT NULL AND backdropUrl IS NOT NULL AND year BETWEEN :fromYear AND :toYear ORDER BY COALESCE(rating, 0) DESC, name LIMIT :limit")
  suspend fun byYearRangeLimit(fromYear: Int, toYear: Int, limit: Int): List<MovieEntity>

  @Query("DELETE FROM movies") suspend fun clearAll()
}
