/*
 * Serves Paging 3 pages of catalog series matched from TMDB TV listings, keyed by TMDB page
 * number. load fetches TMDB pages for the chosen mode and resolves each batch through
 * CatalogRepository.resolveSeriesFromTmdb. Trending is treated as one fixed page. A first page
 * that comes up short is filled with recent catalog series whose keys are not already listed. Any
 * exception thrown during loading becomes LoadResult.Error.
 */
package com.example.tviptv.ui.screens

import androidx.paging.PagingSource
import androidx.paging.PagingState
import com.example.tviptv.catalog.CatalogRepository
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.tmdb.TmdbApi

class TmdbResolvedTvPagingSource(
    private val tmdb: TmdbApi,
    private val apiKey: String,
    private val apiLanguage: String,
    private val catalog: CatalogRepository,
    private val mode: Mode,
) : PagingSource<Int, LibraryItem>() {

    enum class Mode { POPULAR, TOP_RATED, TRENDING, ON_THE_AIR }

    override fun getRefreshKey(state: PagingState<Int, LibraryItem>): Int? {
        val anchor = state.anchorPosition ?: return null
        val page = state.closestPageToPosition(anchor)
        // The key is taken from a neighbouring page. For example, a closest page with prevKey 2
        // gives 3; if prevKey is null, nextKey 5 gives 4.
        return page?.prevKey?.plus(1) ?: page?.nextKey?.minus(1)
    }

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, LibraryItem> {
        return runCatching {
            val start = params.key ?: 1
            // The load size is clamped, so 90 becomes 60 and 5 becomes 10.
            val needed = params.loadSize.coerceIn(10, 60)
            if (mode == Mode.TRENDING) {
                // Trending is a single page only.
                if (start > 1) {
                    // Any key after 1 returns an empty page that points back and never forward.
                    return LoadResult.Page(emptyList(), prevKey = start - 1, nextKey = null)
                }
                val trending = tmdb.trendingTvWeek(apiKey, apiLanguage).results
                val resolved = catalog.resolveSeriesFromTmdb(trending, needed)
                val out = resolved.toMutableList()
                if (out.size >= needed) {
                    return LoadResult.Page(out, prevKey = null, nextKey = null)
                }
                // Pad with recent catalog series that are not already listed.
                val seen = out.map { it.key }.toHashSet()
                val suffix = buildList {
                    for (item in catalog.seriesPreviewRecentAll(needed)) {
                        // HashSet.add returns false for a key already present, so duplicates are
                        // skipped.
                        if (seen.add(item.key)) add(item)
                    }
                }
                // For example, with needed 20 and 14 resolved items, at most 6 are appended.
                out.addAll(suffix.take(needed - out.size))
                return LoadResult.Page(out, prevKey = null, nextKey = null)
            }

            // Fetch up to 4 TMDB pages until enough series resolve against the catalog.
            var p = start
            val out = mutableListOf<LibraryItem>()
            var lastPageWasEmpty = false
            var pagesFetched = 0
            // At most 4 TMDB requests per load (1 for a prepend), so the page may hold fewer than
            // needed items.
            while (out.size < needed && pagesFetched < (if (params is LoadParams.Prepend) 1 else 4)) {
                val list = when (mode) {
                    Mode.POPULAR -> tmdb.tvPopular(apiKey, apiLanguage, p).results
                    Mode.ON_THE_AIR -> tmdb.tvOnTheAir(apiKey, apiLanguage, p).results
                    Mode.TOP_RATED -> tmdb.tvTopRated(apiKey, apiLanguage, p).results
                    // TRENDING has already returned above.
                    Mode.TRENDING -> error("unreachable")
                }
                // An empty TMDB page ends the list, and it also stops the next key below.
                if (list.isEmpty()) {
                    lastPageWasEmpty = true
                    break
                }
                // Resolution can return fewer items than the TMDB page, which is why several pages
                // may be fetched.
                val chunk = catalog.resolveSeriesFromTmdb(list, list.size)
                out.addAll(chunk)
                p += 1
                pagesFetched += 1
            }
            val prevKey = if (start == 1) null else start - 1
            if (start == 1 && out.size < needed) {
                // Pad the first page with recent catalog series that are not already listed.
                val seen = out.map { it.key }.toHashSet()
                val suffix = buildList {
                    for (item in catalog.seriesPreviewRecentAll(needed)) {
                        if (seen.add(item.key)) add(item)
                    }
                }
                out.addAll(suffix.take(needed - out.size))
            }
            // p is one past the last fetched page. For example, a load starting at 3 that fetches
            // pages 3 to 6 gives 7.
            val nextKey = if (lastPageWasEmpty) null else p
            LoadResult.Page(out, prevKey, nextKey)
        }.getOrElse { LoadResult.Error(it) }
    }
}
