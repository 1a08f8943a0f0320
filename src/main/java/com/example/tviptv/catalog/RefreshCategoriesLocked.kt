/*
 * Fetches one type's categories from the provider and drops ones that fail conversion or that the
 * filter rejects. It writes the rest to the category cache in one transaction, then records the
 * refresh start time in the metadata store. It returns false on an empty list or any failure and
 * rethrows cancellation.
 */
package com.example.tviptv.catalog

import android.util.Log

import androidx.room.withTransaction

import com.example.tviptv.db.CatalogMetaEntity
import com.example.tviptv.db.CatalogType
import com.example.tviptv.util.MediaCatalogFilter

import java.util.concurrent.CancellationException

internal suspend fun CatalogRepository.refreshCategoriesLocked(type: CatalogType): Boolean {
    // Taken before the fetch, so the stored stamp marks when the refresh began, not when it
    // finished.
    val refreshStartedAt = System.currentTimeMillis()

    return try {
        val fetched = when (type) {
            CatalogType.LIVE -> provider.liveCategories()
            CatalogType.MOVIE -> provider.vodCategories()
            CatalogType.SERIES -> provider.seriesCategories()
        }.mapNotNull { cat -> cat.toEntity(type) }
            .filterNot { cat -> MediaCatalogFilter.shouldSkipCategory(cat.name) }

        if (fetched.isEmpty()) {
            Log.w("CatalogRepository", "refreshCategories returned empty type=$type; keeping existing cache")
            false
        } else {
            val cachedCount = cats.count(type)
            // A list under three quarters of the cached size is treated as partial and merged without pruning.
            val replaceExisting = cachedCount <= 0 || fetched.size * 4L >= cachedCount * 3L
            db.withTransaction {
                // With 100 cached, 75 fetched (300 >= 300) replaces, but 74 (296) only merges and
                // keeps the old rows.
                if (replaceExisting) {
                    // Clear and upsert share one transaction, so a failed upsert also rolls back
                    // the clear.
                    cats.clear(type)
                }
                cats.upsertAll(fetched)
            }
            if (!replaceExisting) {
                Log.w(
                    "CatalogRepository",
                    "Category list looks partial type=$type cached=$cachedCount received=${fetched.size}; merging without pruning",
                )
            }
            // The stamp is written only after the cache write succeeds; an empty fetch keeps the
            // previous one.
            meta.put(CatalogMetaEntity(categoryRefreshKey(type), refreshStartedAt.toString()))
            true
        }
    } catch (c: CancellationException) {
        throw c
    } catch (t: Throwable) {
        Log.w("CatalogRepository", "refreshCategories failed type=$type", t)
        false
    }
}
