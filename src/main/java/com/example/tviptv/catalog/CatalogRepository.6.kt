package com.example.tviptv.catalog

import androidx.paging.Pager
import androidx.paging.PagingData
import androidx.paging.map
import com.example.tviptv.db.MovieDao
import com.example.tviptv.db.SeriesDao
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.util.MediaCatalogFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * Reads movies and series from the DAOs and maps rows to LibraryItem. Suspend methods switch to
 * Dispatchers.IO themselves, so they can be called from the main thread.
 */
class CatalogRepository(private val movies: MovieDao, private val series: SeriesDao) {

    /** Первые [limit] недавних фильмов категории, без пейджера. */
    suspend fun moviesPreviewByCategory(categoryId: Long, limit: Int): List<LibraryItem> =
        withContext(Dispatchers.IO) {
            movies.recentByCategoryLimit(categoryId, limit)
                .filter {
                    // Titles are filtered after the query's limit, so the list can be shorter than
                    // limit, down to empty.
                    !MediaCatalogFilter.shouldSkipTitle(it.name)
                }
                .map { it.toMovieLibraryItem() }
        }

    /** Первые [limit] сериалов категории; [limit] ограничен 1…1000. */
    suspend fun seriesPreviewByCategory(categoryId: Long, limit: Int = 20): List<LibraryItem> =
        withContext(Dispatchers.IO) {
            // Clamped so that, for example, 0 becomes 1 and 5000 becomes 1000. The other preview
            // methods pass limit through unchanged.
            series.recentByCategoryLimit(categoryId, limit.coerceIn(1, 1000))
                .filter {
                    !MediaCatalogFilter.shouldSkipTitle(it.name)
                }
                .map { it.toSeriesLibraryItem() }
        }

    /** Первые [limit] недавних фильмов по всему каталогу, без пейджера. */
    suspend fun moviesPreviewRecentAll(limit: Int = 4): List<LibraryItem> =
        withContext(Dispatchers.IO) {
            movies.recentAllLimit(limit)
                .filter {
                    !MediaCatalogFilter.shouldSkipTitle(it.name)
                }
                .map { it.toMovieLibraryItem() }
        }

    /** Фильмы за год [year]. */
    suspend fun moviesPreviewByYear(
        year: Int,
        limit: Int = 4
    ): List<LibraryItem> =
        withContext(Dispatchers.IO) {
            movies.byYearLimit(year, limit)
                .filter {
                    !MediaCatalogFilter.shouldSkipTitle(it.name)
                }
                .map { it.toMovieLibraryItem() }
        }

    /** Фильмы за годы [fromYear]…[toYear]. */
    suspend fun moviesPreviewByYearRange(
        fromYear: Int,
        toYear: Int,
        limit: Int = 4
    ): List<LibraryItem> =
        withContext(Dispatchers.IO) {
            movies.byYearRangeLimit(fromYear, toYear, limit)
                .filter {
                    !MediaCatalogFilter.shouldSkipTitle(it.name)
                }
                .map { it.toMovieLibraryItem() }
        }

    /** Различные годы фильмов каталога, не больше [limit]. */
    suspend fun movieDistinctYears(limit: Int = 250): List<Int> =
        withContext(Dispatchers.IO) {
            movies.distinctYears(limit)
        }

    /** Пейджер сериалов: поиск по [query] или категория с сортировкой [sort]; годы 0 и 0 — без фильтра по году. */
    fun seriesPager(
        categoryId: Long,
        query: String,
        sort: SortMode,
        yearMin: Int = 0,
        yearMax: Int = 0,
    ): Flow<PagingData<LibraryItem>> = Pager(CatalogPaging.standard()) {
        // A non-blank query searches by text alone, so categoryId and sort are ignored; only the
        // year bounds still apply.
        if (query.isNotBlank()) {
            // The year filter is skipped only when both bounds are 0. If just one is set, the
            // other 0 is still passed to the filtered query.
            if (yearMin == 0 && yearMax == 0) {
                series.searchPaging(ftsQuery(query))
            } else {
                series.searchPagingFiltered(ftsQuery(query), yearMin, yearMax)
            }
        } else {
            // This when is an expression, so every SortMode needs a branch here.
            when (sort) {
                SortMode.AZ ->
                    if (yearMin == 0 && yearMax == 0) {
                        series.pagingByCategoryAz(categoryId)
                    } else {
                        series.pagingByCategoryAzFiltered(categoryId, yearMin, yearMax)
                    }

                SortMode.RECENT ->
                    if (yearMin == 0 && yearMax == 0) {
                        series.pagingByCategoryRecent(categoryId)
                    } else {
                        series.pagingByCategoryRecentFiltered(categoryId, yearMin, yearMax)
                    }

                SortMode.YEAR_DESC ->
                    if (yearMin == 0 && yearMax == 0) {
                        series.pagingByCategoryYearDesc(categoryId)
                    } else {
                        series.pagingByCategoryYearDescFiltered(categoryId, yearMin, yearMax)
                    }
            }
        }
    }.flow.map { pagingData -> pagingData.map { it.toSeriesLibraryItem() } }

}
