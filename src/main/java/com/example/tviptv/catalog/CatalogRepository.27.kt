package com.example.tviptv.catalog

import android.content.Context
import android.util.Log
import androidx.room.withTransaction
import com.example.tviptv.R
import com.example.tviptv.db.CatalogDatabase
import com.example.tviptv.db.CatalogMetaDao
import com.example.tviptv.db.CatalogMetaEntity
import com.example.tviptv.db.CatalogType
import com.example.tviptv.db.CategoryEntity
import com.example.tviptv.db.LiveChannelEntity
import com.example.tviptv.db.LiveDao
import com.example.tviptv.localization.uiText
import com.example.tviptv.provider.ContentProviderRepository
import com.example.tviptv.xtream.StreamItem
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Holds the manual refresh path for live channels, which reloads categories and provider
// streams, then stores the result and its timestamps. Members used here and declared elsewhere
// in this class:
//   suspend fun refreshCategories(): Boolean
//   private fun toLiveEntity(streamItem: StreamItem, categoryId: Long, s: String?): LiveChannelEntity?
//   private suspend fun allVisibleCategoryEntities(type: CatalogType): List<CategoryEntity>
//   fun catKey(type: CatalogType, categoryId: Long): String
//   private fun canReplaceCachedRows(cachedCount: Int, incomingCount: Int): Boolean
class CatalogRepository(
    context: Context,
    private val settings: SettingsRepository
) {

    private val context = context.applicationContext
    private val db = CatalogDatabase.build(this.context)
    private val live = db.liveDao()
    private val meta = db.metaDao()

    private val provider = ContentProviderRepository.create(settings, this.context)

    suspend fun manualProviderRefresh(): Int = withContext(Dispatchers.IO) {
        refreshCategories()
        val oldLiveCount = live.countAll().toInt()
        var liveCatMap = allVisibleCategoryEntities(CatalogType.LIVE).associateBy({ it.categoryId }, { it.name })
        val liveRows = mutableListOf<LiveChannelEntity>()

        provider.liveStreamsAll().forEach { streamItem ->
            val categoryId = streamItem.categoryId?.toLongOrNull() ?: 0L
            val categoryName = liveCatMap[categoryId]
            toLiveEntity(streamItem, categoryId, categoryName)?.let { liveRows += it }
        }

        // Keeps the first row for each streamId, since one stream can be listed more than once.
        val normalizedRows = liveRows.distinctBy { it.streamId }
        if (normalizedRows.isEmpty()) {
            // An empty fetch never clears the cache; it fails only when nothing is cached,
            // otherwise it returns the cached count unchanged.
            if (oldLiveCount <= 0) throw IOException(context.uiText(R.string.runtime_provider_categories_could_not_be_loaded))
            Log.w("CatalogRepository", "Manual provider refresh returned no Live rows; preserving $oldLiveCount cached channels")
            return@withContext oldLiveCount
        }

        // Merge into the existing table instead of replacing it when the incoming catalog looks partial.
        val shouldReplaceLiveTable = canReplaceCachedRows(oldLiveCount, normalizedRows.size)
        if (!shouldReplaceLiveTable) {
            Log.w("CatalogRepository", "Manual provider refresh looks partial cached=$oldLiveCount received=${normalizedRows.size}; merging safely")
        }
        // One timestamp shared by all metadata entries.
        val now = System.currentTimeMillis()
        // Delete and upsert commit together, so readers never see an empty table between them;
        // when merging, cached rows missing from this fetch stay.
        db.withTransaction {
            if (shouldReplaceLiveTable) {
                live.deleteAll()
            }
            live.upsertAll(normalizedRows)
        }
        (liveCatMap.keys).forEach {
            // Stamps every visible live category, even ones with no streams in this fetch.
            meta.put(CatalogMetaEntity(catKey(CatalogType.LIVE, it), now.toString()))
        }
        // Record when the live search index was last refreshed.
        meta.put(CatalogMetaEntity("live_search_index:last", now.toString()))
        // Counts after writing, so a merge can return more than normalizedRows.size.
        live.countAll().toInt()
    }

}
