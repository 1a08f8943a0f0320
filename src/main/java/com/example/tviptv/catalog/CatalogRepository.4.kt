package com.example.tviptv.catalog

import android.content.Context
import com.example.tviptv.R
import com.example.tviptv.db.CatalogMetaDao
import com.example.tviptv.db.CatalogMetaEntity
import com.example.tviptv.db.CatalogType
import com.example.tviptv.db.CategoryDao
import com.example.tviptv.localization.uiText
import com.example.tviptv.xtream.Category
import java.io.IOException

class CatalogRepository(
    private val context: Context,
    private val cats: CategoryDao,
    private val meta: CatalogMetaDao
) {
    /**
     * 48 × 60 × 60 × 1000 = 172,800,000 ms.
     */
    private val TTL_48H = 48L * 60L * 60L * 1000L

    private suspend fun ensureCategoriesLoadedForType(type: CatalogType) {
        val now = System.currentTimeMillis()
        // Falls back to the shared refresh timestamp when no per-type one is stored.
        val last = (meta.get(categoryRefreshKey(type)) ?: meta.get("last_cats_refresh"))
            ?.toLongOrNull()
            ?: 0L
        // Cached rows count as fresh only within 48 hours of the last refresh; a missing or
        // unparsable timestamp becomes 0, which forces a refresh.
        if (cats.count(type) > 0 && now - last <= TTL_48H) return
        // A failed refresh is tolerated when older rows remain, so stale categories are served
        // instead of an error; the exception is raised only when the refresh fails and the table
        // for this type is empty.
        if (refreshCategories(type) || cats.count(type) > 0) return
        throw IOException(
            context.uiText(R.string.runtime_provider_categories_could_not_be_loaded)
        )
    }

    suspend fun listCategories(type: CatalogType): List<Category> {
        ensureCategoriesLoaded(type)
        return visibleCategoryEntities(type).map {
            Category(it.categoryId.toString(), it.name)
        }
    }

    suspend fun listManageableCategories(type: CatalogType): List<Category> {
        ensureCategoriesLoaded(type)
        return cats.list(type)
            .filter { isUsableProviderCategory(it.name) }
            .map { Category(it.categoryId.toString(), it.name) }
    }

    suspend fun listStartupCategories(type: CatalogType): List<Category> {
        ensureCategoriesLoaded(type)
        return cats.list(type)
            .filter { isUsableProviderCategory(it.name) }
            .map { Category(it.categoryId.toString(), it.name) }
    }

    suspend fun listCatalogCategoriesForSync(type: CatalogType): List<Category> {
        if (type == CatalogType.LIVE) return emptyList()
        ensureCategoriesLoaded(type)
        return cats.list(type)
            .filter { isUsableProviderCategory(it.name) }
            .map { Category(it.categoryId.toString(), it.name) }
    }

    // Keeps the 12 most recently used category ids per type, newest first.
    suspend fun markCategoryUsed(
        type: CatalogType,
        categoryId: Long
    ) {
        val key = when (type) {
            CatalogType.MOVIE -> "recent_movie_cats"
            CatalogType.SERIES -> "recent_series_cats"
            CatalogType.LIVE -> "recent_live_cats"
        }
        val current = meta.get(key).orEmpty()
        // An empty stored value splits to one blank token, which toLongOrNull drops.
        val ids = current.split(",").mapNotNull(String::toLongOrNull).toMutableList()
        // Removing first moves an existing id to the front instead of duplicating it.
        ids.remove(categoryId)
        ids.add(0, categoryId)
        val out = ids.distinct().take(12).joinToString(",")
        meta.put(CatalogMetaEntity(key, out))
    }
}
