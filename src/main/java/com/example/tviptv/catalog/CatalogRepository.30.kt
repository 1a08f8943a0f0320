package com.example.tviptv.catalog

import androidx.room.withTransaction
import com.example.tviptv.db.CatalogDatabase
import com.example.tviptv.db.CatalogType
import com.example.tviptv.db.CategoryDao
import com.example.tviptv.db.CategoryEntity
import com.example.tviptv.db.LiveChannelEntity
import com.example.tviptv.db.MovieEntity
import com.example.tviptv.db.SeriesEntity
import com.example.tviptv.util.MediaCatalogFilter
import com.example.tviptv.util.MediaTitleNormalizer
import com.example.tviptv.xtream.Category
import com.example.tviptv.xtream.SeriesItem
import com.example.tviptv.xtream.StreamItem
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CatalogRepository(
  private val db: CatalogDatabase,
  private val cats: CategoryDao,
) {
  companion object {
    private val YEAR_RE = Regex("(19\\d{2}|20\\d{2})")
  }

  suspend fun refreshSeriesCategory(categoryId: Long): Unit =
    withContext(Dispatchers.IO) {
      // A category that isn't allowed is left untouched, not cleared.
      if (!isCategoryAllowed(CatalogType.SERIES, categoryId)) return@withContext
      val name = categoryName(CatalogType.SERIES, categoryId)
      if (MediaCatalogFilter.shouldSkipCategory(name)) return@withContext
      val now = System.currentTimeMillis()
      importSeriesCategoryLocal(
        CategoryEntity(type = CatalogType.SERIES, categoryId = categoryId, name = name ?: ""),
        now,
        clearBefore = true,
      )
    }

  private fun Category.toEntity(type: CatalogType): CategoryEntity? {
    // A non-numeric category id gives null, so that category is dropped.
    val id = categoryId.toLongOrNull() ?: return null
    return CategoryEntity(type = type, categoryId = id, name = categoryName)
  }

  private fun StreamItem.toMovieEntity(categoryId: Long, now: Long, nestedSkipKey: String?): MovieEntity? {
    val id = streamId ?: return null
    val rawTitle = this.name?.trim().orEmpty()
    if (rawTitle.isBlank()) return null
    if (MediaCatalogFilter.shouldSkipTitle(rawTitle, nestedSkipKey)) return null
    val parsed = MediaTitleNormalizer.parse(rawTitle)
    // If cleaning strips everything, the raw title is kept so the row still has a title.
    val title = parsed.cleanTitle.ifBlank { rawTitle }
    // Checked again after cleaning, because normalizing can expose text that the skip rules match
    // only in its cleaned form; either check failing drops the item.
    if (MediaCatalogFilter.shouldSkipTitle(title, nestedSkipKey)) return null
    return MovieEntity(
      streamId = id,
      categoryId = categoryId,
      title = title,
      name = rawTitle,
      searchKey = MediaTitleNormalizer.normalizedSearchKeyFromCleanTitle(title),
      posterUrl = streamIcon?.trim()?.ifBlank { null },
      tmdb = tmdb?.trim()?.toLongOrNull()?.takeIf { it > 0L },
      added = added?.trim()?.toLongOrNull()?.times(1000L),
      containerExtension = containerExtension?.trim()?.lowercase(),
      year = parsed.year ?: guessYear(rawTitle),
      rating = rating5based ?: rating?.trim()?.toDoubleOrNull(),
      updatedAt = now,
    )
  }

  private fun SeriesItem.toSeriesEntity(categoryId: Long, now: Long, nestedSkipKey: String?): SeriesEntity? {
    val id = seriesId ?: return null
    val rawTitle = this.name?.trim().orEmpty()
    if (rawTitle.isBlank()) return null
    if (MediaCatalogFilter.shouldSkipTitle(rawTitle, nestedSkipKey)) return null
    val parsed = MediaTitleNormalizer.parse(rawTitle)
    val title = parsed.cleanTitle.ifBlank { rawTitle }
    if (MediaCatalogFilter.shouldSkipTitle(title, nestedSkipKey)) return null
    return SeriesEntity(
      seriesId = id,
      categoryId = categoryId,
      title = title,
      name = rawTitle,
      searchKey = MediaTitleNormalizer.normalizedSearchKeyFromCleanTitle(title),
      posterUrl = cover?.trim()?.ifBlank { null },
      null,
      null,
      year = parsed.year ?: guessYear(rawTitle),
      updatedAt = now,
    )
  }

  private fun StreamItem.toLiveEntity(categoryId: Long, filterKey: String?): LiveChannelEntity? {
    val id = streamId ?: return null
    val name = this.name?.trim().orEmpty()
    if (name.isBlank()) return null
    if (MediaCatalogFilter.shouldSkipLiveTitle(name, filterKey)) return null
    return LiveChannelEntity(
      streamId = id,
      categoryId = categoryId,
      name = name,
      logoUrl = streamIcon?.trim()?.ifBlank { null },
      epgChannelId = epgChannelId?.trim()?.ifBlank { null },
    )
  }

  private fun guessYear(title: String): Int? {
    // The regex has no word boundaries, so the first 19xx or 20xx run anywhere in the title
    // matches, even inside a longer number.
    val m = YEAR_RE.find(title) ?: return null
    val y = m.groupValues.getOrNull(1)?.toIntOrNull() ?: return null
    val currentYear = Calendar.getInstance().get(Calendar.YEAR)
    // Only years from 1900 through next year count, so "Blade Runner 2049" gets 2049 only once the
    // current year is 2048 or later.
    return if (y in 1900..(currentYear + 1)) y else null
  }

  private fun ftsQuery(q: String): String {
    val parsed = MediaTitleNormalizer.parse(q)
    val mergedQuery = buildString {
      // The cleaned query plus its parsed year is what gets searched, so "Heat (1995)" becomes
      // "Heat 1995".
      append(parsed.cleanTitle.ifBlank { q })
      parsed.year?.let {
        append(' ')
        append(it)
      }
    }
    return FtsQueryBuilder.build(mergedQuery)
  }

  /** Removes cached movies outside the given categories. */
  suspend fun purgeMoviesOutsideCategories(categoryIds: List<Long>): Unit =
    withContext(Dispatchers.IO) {
      purgeMoviesOutsideCategoriesInner(categoryIds, this@CatalogRepository)
    }

  suspend fun purgeSeriesOutsideCategories(categoryIds: List<Long>): Unit =
    withContext(Dispatchers.IO) {
      purgeSeriesOutsideCategoriesInner(categoryIds, this@CatalogRepository)
    }

  /** Removes cached movies and series outside the currently stored (positive) category ids. */
  suspend fun pruneProviderCatalogToCurrentCategories(): Unit =
    withContext(Dispatchers.IO) {
      // Ids of zero or below are dropped, so items stored under them are pruned too.
      val keepMovie = cats.list(CatalogType.MOVIE).map { it.categoryId }.filter { it > 0L }.distinct()
      val keepSeries = cats.list(CatalogType.SERIES).map { it.categoryId }.filter { it > 0L }.distinct()
      // Both prunes run in one transaction, so movies and series are either both pruned or
      // neither.
      db.withTransaction {
        pruneCatalogInTransaction(keepMovie, this@CatalogRepository, keepSeries)
      }
    }
}
