package com.example.tviptv.catalog

import androidx.room.withTransaction
import com.example.tviptv.db.CatalogDatabase
import com.example.tviptv.db.CatalogMetaEntity
import com.example.tviptv.db.CatalogType
import com.example.tviptv.provider.ContentProviderRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CatalogRepository(
    private val provider: ContentProviderRepository,
    private val db: CatalogDatabase
) {
    private val cats = db.categoryDao()
    private val live = db.liveDao()
    private val meta = db.catalogMetaDao()

    /**
     * 48 × 3,600,000 ms = 172,800,000 ms.
     */
    private val TTL_48H = 48 * 60 * 60 * 1000L

    // ===== LIVE provider search index =====
    // Rebuilds the live index from the provider when it is empty or older than TTL_48H,
    // keeping only streams of visible categories (or uncategorised ones).
    suspend fun ensureLiveProviderSearchIndex() {
        val now = System.currentTimeMillis()
        val last = meta.get("live_search_index:last")?.toLongOrNull() ?: 0L
        val existing = live.countAll()
        // A missing or unparseable timestamp counts as 0, which forces a rebuild. An empty table
        // also forces one, whatever its age.
        if (existing > 0 && now - last <= TTL_48H) return
        ensureCategoriesLoaded(CatalogType.LIVE)
        val byCat = cats.list(CatalogType.LIVE)
        val catNames = byCat.associate { it.categoryId to it.name }
        val allowedCats = visibleCategoryEntities(CatalogType.LIVE).map { it.categoryId }.toHashSet()
        val all = provider.liveStreamsAll().mapNotNull { item ->
            val cid = item.categoryId?.toLongOrNull() ?: 0L
            // Streams with a missing or unparseable category id (0) are always kept, and every
            // stream is kept when no category is visible.
            if (cid > 0 && allowedCats.isNotEmpty() && cid !in allowedCats) null
            else item.toLiveEntity(cid, catNames[cid])
        }
        // An empty provider result keeps the old index and leaves the timestamp unchanged, so the
        // next call tries again.
        if (all.isEmpty()) return
        // Delete and upsert share one transaction, so readers never see an empty index between
        // them.
        db.withTransaction {
            live.deleteAll()
            live.upsertAll(all)
        }
        // The timestamp is written only after the swap commits.
        meta.put(CatalogMetaEntity("live_search_index:last", now.toString()))
    }

    private suspend fun importMissingSelectedMediaCategories(type: CatalogType): LocalCatalogBuildResult {
        if (type != CatalogType.MOVIE && type != CatalogType.SERIES) {
            return LocalCatalogBuildResult(type)
        }
        val visible = visibleCategoryEntities(type).ifEmpty { allVisibleCategoryEntities(type) }
        if (visible.isEmpty()) return LocalCatalogBuildResult(type)
        val missing = visible.filter { category ->
            val imported = meta.get(catKey(type, category.categoryId))?.toLongOrNull() ?: 0L
            // A category still needs importing when its timestamp is absent, unparseable or not
            // positive.
            imported <= 0L
        }
        if (missing.isEmpty()) return LocalCatalogBuildResult(type, builtCategories = visible.size, insertedItems = 0, totalLocalItems = 0)
        val result = importLocalMediaCategories(
            type = type,
            selectedCategories = missing,
            showLoading = false,
            onProgress = null
        )
        val now = System.currentTimeMillis()
        meta.put(CatalogMetaEntity(localCatalogKey(type), now.toString()))
        return result
    }

    suspend fun rebuildLocalMediaCatalog(
        type: CatalogType,
        forceClear: Boolean = true,
        onProgress: ((Int, Int, Int) -> Unit)? = null
    ): LocalCatalogBuildResult = withContext(Dispatchers.IO) {
        rebuildLocalMediaCatalogWork(
            type = type,
            repository = this@CatalogRepository,
            onProgress = onProgress
        )
    }

    // Quick bootstrap: runs a rebuild without clearing the existing catalog.
    // maxCategories and minItems are not used by this path.
    suspend fun bootstrapLocalMediaCatalogQuick(
        type: CatalogType,
        maxCategories: Int = Int.MAX_VALUE,
        minItems: Int = 0,
        onProgress: ((Int, Int, Int) -> Unit)? = null
    ): LocalCatalogBuildResult =
        rebuildLocalMediaCatalog(
            type = type,
            forceClear = false,
            onProgress = onProgress
        )

}
