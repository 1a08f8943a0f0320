package com.example.tviptv.catalog

import android.content.Context
import com.example.tviptv.AppPrefs
import com.example.tviptv.db.CatalogType
import com.example.tviptv.db.CategoryDao
import com.example.tviptv.db.CategoryEntity
import com.example.tviptv.provider.ProviderLoadPolicy
import com.example.tviptv.util.MediaCatalogFilter
import kotlinx.coroutines.flow.first

class CatalogRepository(
    private val context: Context,
    private val cats: CategoryDao
) {
    /**
     * Category order for global search: recently used categories first, then the remaining
     * visible categories, with names matching the type's keywords ahead of the rest.
     */
    suspend fun prioritizedSearchCategories(type: CatalogType): List<CategoryEntity> {
        val visible = visibleCategoryEntities(type).ifEmpty { allVisibleCategoryEntities(type) }
        if (visible.isEmpty()) return emptyList()
        val recentKey = when (type) {
            CatalogType.MOVIE -> "recent_movie_cats"
            CatalogType.SERIES -> "recent_series_cats"
            CatalogType.LIVE -> "recent_live_cats"
        }
        val byId = visible.associateBy { it.categoryId }
        // Recent ids that are hidden or filtered out of this type are dropped; the stored recent
        // order is kept.
        val recentFirst = recentCategoryIds(recentKey)
            .mapNotNull { byId[it] }
            .distinctBy { it.categoryId }
        val tokens = when (type) {
            CatalogType.MOVIE -> listOf("movie", "movies", "film", "films", "vod", "kino", "cinema", "4k", "uhd", "fhd", "hd")
            CatalogType.SERIES -> listOf("series", "serije", "shows", "tv show", "season", "sezona", "4k", "uhd", "fhd", "hd")
            CatalogType.LIVE -> listOf("live", "tv")
        }
        val remaining = visible.sortedWith(
            compareByDescending<CategoryEntity> { category ->
                val name = category.name.lowercase()
                // Substring counts overlap, so "4K UHD Movies" scores 5 ("4k", "uhd", "hd",
                // "movie", "movies") and ranks above plain "Movies" (2).
                tokens.count { token -> name.contains(token) }
            }.thenBy { it.name.lowercase() }
        )
        // distinctBy keeps the first occurrence, so a recent category stays in its recent slot and
        // is dropped from the sorted tail.
        return (recentFirst + remaining).distinctBy { it.categoryId }
    }

    private suspend fun allVisibleCategoryEntities(type: CatalogType): List<CategoryEntity> =
        cats.list(type).filter { isUsableProviderCategory(it.name) }

    private suspend fun visibleCategoryEntities(type: CatalogType): List<CategoryEntity> {
        val visible = cats.list(type).filter { isUsableProviderCategory(it.name) }
        val whitelist = categoryWhitelist(type)
        if (whitelist.isEmpty()) return visible
        val byId = visible.associateBy { it.categoryId }
        // Keeps whitelist order and drops stale ids; if none still exist, all visible categories
        // are used instead of none.
        return whitelist.mapNotNull { byId[it] }.ifEmpty { visible }
    }

    private suspend fun isCategoryAllowed(type: CatalogType, categoryId: Long): Boolean {
        if (categoryId <= 0L) return false
        val whitelist = categoryWhitelist(type)
        val known = cats.list(type)
            .filter { isUsableProviderCategory(it.name) }
            .map { it.categoryId }
        return ProviderLoadPolicy.isCategoryAllowed(categoryId, whitelist, known)
    }

    private suspend fun categoryWhitelist(type: CatalogType): List<Long> {
        val raw = when (type) {
            CatalogType.MOVIE -> AppPrefs.movieCategoryWhitelistFlow(context).first()
            CatalogType.SERIES -> AppPrefs.seriesCategoryWhitelistFlow(context).first()
            CatalogType.LIVE -> AppPrefs.tvCategoryWhitelistFlow(context).first()
        }
        // Comma-separated ids; blank, non-numeric, zero and negative entries are skipped, and
        // repeats keep their first position.
        return raw.split(',').mapNotNull { it.trim().toLongOrNull() }
            .filter { it > 0L }
            .distinct()
    }

    private fun isUsableProviderCategory(name: String?): Boolean {
        val clean = name?.trim().orEmpty()
        if (clean.isBlank()) return false
        if (MediaCatalogFilter.isArabicText(clean)) return false
        // Provider section headers are visual separators, not real playable categories.
        if (MediaCatalogFilter.isProviderSeparator(clean)) return false
        return true
    }

    /**
     * Searches the unfiltered list, so hidden categories still resolve; null when the id is
     * unknown.
     */
    suspend fun categoryName(type: CatalogType, categoryId: Long): String? =
        cats.list(type).find { it.categoryId == categoryId }?.name

}
