/*
 * Imports one category's series by mapping items to entities, diffing them against stored hashes
 * and upserting only new or changed rows with their stored provider state kept. Shared Ref
 * counters add up the results across calls.
 */
package com.example.tviptv.catalog

import com.example.tviptv.db.CategoryEntity
import com.example.tviptv.db.SeriesEntity
import com.example.tviptv.xtream.SeriesItem

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.yield

class SeriesCategoryImport(
    private val repository: CatalogRepository,
    private val insertedRows: Ref.IntRef,
    private val updatedRows: Ref.IntRef,
    private val unchangedRows: Ref.IntRef,
    private val imported: Ref.IntRef,
    private val cat: CategoryEntity,
    private val now: Long,
) {
    suspend operator fun invoke(items: List<SeriesItem>) {
        // Items the mapper returns null for are dropped and counted nowhere.
        val rows: List<SeriesEntity> = items.mapNotNull { with(repository) { it.toSeriesEntity(cat.categoryId, now, cat.name) } }
        if (rows.isNotEmpty()) {
            val keepIds = rows.map { it.seriesId }
            // Stored provider state is read before the upsert so it can be copied onto the changed
            // rows.
            val existingStateMap = repository.series.providerStateByIds(keepIds)
                .associateBy { it.seriesId }
            val verdict = CatalogDiffEngine.diff(
                rows,
                repository.existingSeriesHashes(keepIds),
                { row -> row.seriesId },
                repository::seriesRowHash,
                false,
            )
            insertedRows.element += verdict.inserted.size
            updatedRows.element += verdict.updated.size
            unchangedRows.element += verdict.unchanged.size

            val changed = verdict.inserted + verdict.updated
            if (changed.isNotEmpty()) {
                // Keep the provider-side state of rows that already exist.
                repository.series.upsertAll(
                    changed.map { row -> repository.withPreservedProviderState(row, existingStateMap[row.seriesId]) }
                )
            }
            // This counts every mapped row, unchanged ones too, e.g. 3 inserted plus 7 unchanged
            // adds 10.
            imported.element += rows.size
            repository.stageIds("series:${cat.categoryId}", rows.map { it.seriesId })
        }
        // This yields even when no rows mapped, letting other coroutines run between calls.
        yield()
    }
}
