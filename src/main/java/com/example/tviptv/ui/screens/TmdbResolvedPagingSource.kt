/*
 * Loads TMDB movie listings page by page through the Paging library and turns each listing page
 * into library items by matching it against the local catalog. The mode picks which TMDB endpoint
 * fetchPage calls, and the discover filters are used only in DISCOVER mode. One load may read
 * several TMDB pages until the requested size is reached, and the first page is topped up with
 * recent catalog movies. Keys are TMDB page numbers starting at 1.
 */
package com.example.tviptv.ui.screens

import androidx.paging.PagingSource
import androidx.paging.PagingState
import com.example.tviptv.catalog.CatalogRepository
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.tmdb.TmdbApi
import com.example.tviptv.tmdb.TmdbPagedResponse

/**
 * Pagina los listados de películas TMDB y resuelve cada página a [LibraryItem] con el catálogo local.
 */
class TmdbResolvedPagingSource(
    private val tmdb: TmdbApi,
    private val apiKey: String,
    private val apiLanguage: String,
    private val catalog: CatalogRepository,
    private val mode: Mode,
    private val genreId: Int = 0,
    private val originalLanguage: String = "",
    private val year: Int = 0,
    private val releaseDateGte: String? = null,
    private val releaseDateLte: String? = null,
) : PagingSource<Int, LibraryItem>() {

    enum class Mode {
        POPULAR,
        TOP_RATED,
        NOW_PLAYING,
        UPCOMING,
        DISCOVER,
    }

    /**
     * Rebuilds the key of the page nearest the anchor from its neighbours, e.g. prevKey 3 gives 4,
     * or with no prevKey, nextKey 5 gives 4.
     */
    override fun getRefreshKey(state: PagingState<Int, LibraryItem>): Int? {
        val anchor = state.anchorPosition ?: return null
        val page = state.closestPageToPosition(anchor) ?: return null
        return page.prevKey?.plus(1) ?: page.nextKey?.minus(1)
    }

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, LibraryItem> {
        return try {
            val startPage = params.key ?: 1
            // A requested loadSize of 100 becomes 60, and 5 becomes 10.
            val size = params.loadSize.coerceIn(10, 60)
            val items = ArrayList<LibraryItem>(size)
            var page = startPage
            var fetched = 0
            var exhausted = false
            // A prepend walks pages downward and inserts each page's matches at the front, so
            // items stay in ascending page order.
            val backward = params is LoadParams.Prepend
            // Consume hasta 4 páginas TMDB por carga mientras no se llene el tamaño pedido.
            while (items.size < size && fetched < 4 && page >= 1) {
                val results = fetchPage(page).results
                // An empty TMDB page marks the end of the listing, so no further key is offered in
                // that direction.
                if (results.isEmpty()) {
                    exhausted = true
                    break
                }
                // All matches of a page are kept, so a read page is never partly dropped; the list
                // may go past size.
                val matched = catalog.resolveMoviesFromTmdb(results, results.size)
                if (backward) items.addAll(0, matched) else items.addAll(matched)
                if (backward) page-- else page++
                fetched++
            }
            // En la primera página, completa con recientes del catálogo sin repetir claves.
            items.addAll(localCoverageIfFirstPage(startPage, items, size))
            // Appending from key 1 over pages 1 to 4 leaves page at 5, giving prev null and next
            // 5; prepending from 5 over pages 5 to 2 gives prev 1 and next 6.
            val prev = if (backward) (if (exhausted || page < 1) null else page)
            else if (startPage == 1) null else startPage - 1
            val next = if (backward) startPage + 1 else if (exhausted) null else page
            LoadResult.Page(items, prev, next)
        } catch (e: Throwable) {
            // Any throwable from TMDB or the catalog is reported to Paging as an error result.
            LoadResult.Error(e)
        }
    }

    private suspend fun localCoverageIfFirstPage(
        page: Int,
        matchedFromTmdb: List<LibraryItem>,
        size: Int,
    ): List<LibraryItem> {
        // Only page 1 is topped up, and only when short: with size 20 and 12 matches, up to 8
        // recent movies are added, skipping keys already present.
        if (page != 1 || matchedFromTmdb.size >= size) return emptyList()
        val seen = matchedFromTmdb.mapTo(HashSet()) { it.key }
        return catalog.moviesPreviewRecentAll(size)
            .filter { seen.add(it.key) }
            .take(size - matchedFromTmdb.size)
    }

    /**
     * Zero ids, zero years and blank languages are passed as null.
     */
    private suspend fun fetchPage(page: Int): TmdbPagedResponse = when (mode) {
        Mode.POPULAR -> tmdb.moviePopular(apiKey, apiLanguage, page)
        Mode.TOP_RATED -> tmdb.movieTopRated(apiKey, apiLanguage, page)
        Mode.NOW_PLAYING -> tmdb.movieNowPlaying(apiKey, apiLanguage, page)
        Mode.UPCOMING -> tmdb.movieUpcoming(apiKey, apiLanguage, page)
        Mode.DISCOVER -> tmdb.discoverMovie(
            apiKey = apiKey,
            language = apiLanguage,
            page = page,
            genreId = genreId.takeIf { it != 0 }?.toString(),
            originalLanguage = originalLanguage.ifBlank { null },
            primaryReleaseYear = year.takeIf { it != 0 },
            releaseDateGte = releaseDateGte,
            releaseDateLte = releaseDateLte,
        )
    }
}
