/*
 * Converts one category's streams to movie entities, diffs them against stored row hashes, and
 * writes only inserted or updated rows, each merged with the provider state already stored for its
 * id. Totals build up in the caller's shared IntRef counters across batches, and every mapped id
 * is staged under that category's key.
 */
package com.example.tviptv.catalog

import com.example.tviptv.db.CategoryEntity
import com.example.tviptv.db.MovieEntity
import com.example.tviptv.xtream.StreamItem
import kotlinx.coroutines.yield
import kotlin.jvm.internal.Ref

internal suspend fun CatalogRepository.importMovieCategoryBatch(
    streams: List<StreamItem>,
    totalInserted: Ref.IntRef,
    totalUpdated: Ref.IntRef,
    totalUnchanged: Ref.IntRef,
    providerVisibleCount: Ref.IntRef,
    category: CategoryEntity,
    syncedAt: Long
) {
    val mapped = ArrayList<MovieEntity>(streams.size)
    streams.forEach { stream ->
        val entity = stream.toMovieEntity(category.categoryId, syncedAt, category.name)
        // Streams that map to null are dropped and add to no counter.
        if (entity != null) mapped.add(entity)
    }
    if (mapped.isNotEmpty()) {
        val preservedStates = movies.providerStateByIds(mapped.map { it.streamId })
            .associateBy { it.streamId }
        val existingHashesById = existingMovieHashes(mapped.map { it.streamId })
        CatalogDiffEngine.diff(
            incoming = mapped,
            existingHashes = existingHashesById,
            idOf = { it.streamId },
            hashOf = { movieRowHash(it) },
            false
        ).also { diff ->
            totalInserted.element += diff.inserted.size
            totalUpdated.element += diff.updated.size
            totalUnchanged.element += diff.unchanged.size
            val changedRows = diff.inserted + diff.updated
            if (changedRows.isNotEmpty()) {
                // Unchanged rows are not rewritten, and each written row takes the stored provider
                // state for its stream id, or null for a new id.
                movies.upsertAll(changedRows.map { withPreservedProviderState(it, preservedStates[it.streamId]) })
            }
        }
        providerVisibleCount.element += mapped.size
        // Every mapped id is staged, unchanged ones included, not just the rows written above.
        stageIds("movies:${category.categoryId}", mapped.map { it.streamId })
    }
    // Runs even when nothing mapped, so a loop over categories can suspend and notice
    // cancellation.
    yield()
}
