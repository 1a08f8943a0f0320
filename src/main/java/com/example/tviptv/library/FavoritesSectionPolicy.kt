/*
 * Builds the Favorites screen's shelves from favorite, recent and in-progress items plus a set of
 * watched keys. build returns them in a fixed order (movies, series, continue, watched), tags each
 * with one of the id constants, and drops any shelf that has no items.
 */
package com.example.tviptv.library

/**
 * Builds the ordered, non-empty shelves for the Favorites screen.
 * Empty shelves are removed (never rendered).
 */
object FavoritesSectionPolicy {
    /**
     * These ids become FavoritesShelf.id, so they stay the same whatever titles are passed.
     */
    const val MOVIES = "favorites:movies"
    const val SERIES = "favorites:series"
    const val CONTINUE = "favorites:continue"
    const val WATCHED = "favorites:watched"

    data class ShelfTitles(
        val movies: String = "Movie Favorites",
        val series: String = "Series Favorites",
        val continueWatching: String = "Continue Watching",
        val watched: String = "Watched",
    )

    fun build(
        favorites: List<LibraryItem>,
        recent: List<LibraryItem>,
        continueItems: List<LibraryItem>,
        watchedKeys: Set<String>,
        titles: ShelfTitles = ShelfTitles(),
    ): List<FavoritesShelf> {
        fun isTmdbMediaType(item: LibraryItem) =
            item.type == ContentType.MOVIE || item.type == ContentType.SERIES

        /**
         * The pool keeps only movies and series, and distinctBy keeps the first copy of each key.
         * An item in both continueItems and favorites therefore reaches Watched in its
         * continueItems form, and a watched key found in none of the three lists is never shown.
         */
        val pool = (continueItems + recent + favorites)
            .filter { isTmdbMediaType(it) }
            .distinctBy { it.key }

        val shelves = listOf(
            FavoritesShelf(MOVIES, titles.movies, favorites.filter { it.type == ContentType.MOVIE }),
            FavoritesShelf(SERIES, titles.series, favorites.filter { it.type == ContentType.SERIES }),
            FavoritesShelf(CONTINUE, titles.continueWatching, continueItems.filter { isTmdbMediaType(it) }.distinctBy { it.key }),
            FavoritesShelf(WATCHED, titles.watched, pool.filter { it.key in watchedKeys }),
        )
        /**
         * If all inputs are empty, the result is an empty list.
         */
        return shelves.filter { it.items.isNotEmpty() }
    }
}
