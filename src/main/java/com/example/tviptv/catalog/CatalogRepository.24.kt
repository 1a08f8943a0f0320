package com.example.tviptv.catalog

import android.util.Log
import com.example.tviptv.db.CatalogDatabase
import com.example.tviptv.db.CatalogMetaDao
import com.example.tviptv.db.CatalogMetaEntity
import com.example.tviptv.db.MovieDao
import com.example.tviptv.db.MovieDiffRow
import com.example.tviptv.db.MovieEntity
import com.example.tviptv.db.MovieProviderState
import com.example.tviptv.db.SeriesDao
import com.example.tviptv.db.SeriesDiffRow
import com.example.tviptv.db.SeriesEntity
import com.example.tviptv.db.SeriesProviderState
import com.example.tviptv.util.MediaTitleNormalizer

class CatalogRepository(
    internal val db: CatalogDatabase,
    internal val movies: MovieDao,
    internal val series: SeriesDao,
    internal val meta: CatalogMetaDao
) {
    companion object

    /**
     * Asks [SnapshotIntegrityGuard] whether a snapshot of [type]/[categoryId] with [accepted]
     * entries may prune cached rows, stores the guard's next state in the catalog meta and
     * logs the decision.
     */
    private suspend fun snapshotDecision(
        type: String,
        categoryId: Long,
        accepted: Int
    ): SnapshotIntegrityGuard.Decision {
        // One guard state per type and category. For type series and category 7 the key is
        // snapshot:series:7.
        val key = "snapshot:$type:$categoryId"
        val state = SnapshotIntegrityGuard.State.decode(meta.get(key))
        // The decision does not read the stored state, which feeds only nextState below.
        val decision = SnapshotIntegrityGuard.decide(accepted, 0, 0, accepted > 0)
        // The next state is stored whether or not the prune is allowed.
        meta.put(CatalogMetaEntity(key, SnapshotIntegrityGuard.nextState(accepted, 0, "", state).encode()))
        when (decision) {
            is SnapshotIntegrityGuard.Decision.AllowPrune ->
                Log.i("CatalogRepository", "snapshot $type/$categoryId prune allowed: ${decision.reason}")
            is SnapshotIntegrityGuard.Decision.KeepRows ->
                Log.w("CatalogRepository", "snapshot $type/$categoryId prune BLOCKED: ${decision.reason}")
        }
        return decision
    }

    // ---- working-set staging ----
    // Snapshot ids are staged per scope in import_staging and compared with a subquery
    // instead of being bound into a `NOT IN (...)` list.

    private fun ensureStagingTable() {
        db.openHelper.writableDatabase.execSQL(
            "CREATE TABLE IF NOT EXISTS `import_staging` (`scope` TEXT NOT NULL, `id` INTEGER NOT NULL, PRIMARY KEY(`scope`, `id`))"
        )
    }

    /** Start a fresh staging scope, dropping any ids left under it. */
    internal fun beginStaging(scope: String) {
        ensureStagingTable()
        clearStaging(scope)
    }

    /** Remove a scope's staged ids. */
    internal fun clearStaging(scope: String) {
        ensureStagingTable()
        db.openHelper.writableDatabase.execSQL(
            "DELETE FROM `import_staging` WHERE `scope` = ?",
            arrayOf(scope)
        )
    }

    /**
     * Clears the staged ids of a failed import and logs the failure. No prune runs here,
     * so no cached row is deleted.
     */
    private fun clearStagingAfterFailure(scope: String, cause: Throwable) {
        // runCatching keeps a failed clear from replacing the original cause. That error is only
        // logged.
        val cleanFailure = runCatching { clearStaging(scope) }
        cleanFailure.exceptionOrNull()?.let { Log.w("CatalogRepository", "Could not clear staging for $scope after a failed import", it) }
        Log.w("CatalogRepository", "import aborted for $scope; staging cleared, no row deleted", cause)
    }

    /** Stage snapshot ids one insert per id, all in a single transaction. */
    internal fun stageIds(scope: String, ids: List<Long>) {
        // With no ids, the scope keeps whatever it already holds.
        if (ids.isEmpty()) return
        val sdb = db.openHelper.writableDatabase
        // If any insert throws, the transaction ends without being marked successful and all ids
        // of this call roll back.
        sdb.beginTransaction()
        try {
            for (id in ids) {
                // Duplicate ids collapse on the (scope, id) primary key instead of failing.
                sdb.execSQL(
                    "INSERT OR IGNORE INTO `import_staging`(`scope`, `id`) VALUES(?, ?)",
                    arrayOf<Any>(scope, id)
                )
            }
            sdb.setTransactionSuccessful()
        } finally {
            sdb.endTransaction()
        }
    }

    /**
     * Counts rows of [table] in [categoryId] whose [idColumn] is not in the snapshot staged
     * under [scope] (see [stageIds]). If any are found the prune is blocked and logged.
     * No row is deleted; the scope's staged ids are cleared in every case.
     * Returns 0.
     */
    internal fun pruneNotStaged(table: String, idColumn: String, categoryId: Long, scope: String): Int {
        ensureStagingTable()
        val sdb = db.openHelper.writableDatabase
        // An empty snapshot stages nothing, because stageIds returns early. Every cached row in
        // the category then counts and blocks the prune. Rows whose id column is NULL are never
        // counted, since NOT IN yields NULL for them.
        val stale = db.query(
            "SELECT COUNT(*) FROM $table WHERE categoryId = ? AND $idColumn NOT IN (SELECT id FROM `import_staging` WHERE `scope` = ?)",
            arrayOf<Any>(categoryId, scope)
        ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
        // Both branches clear the scope and return 0, so the caller gets 0 whatever the count.
        if (stale > 0) {
            Log.w("CatalogRepository", "prune blocked for $table/$categoryId: $stale cached rows missing from snapshot")
            sdb.execSQL("DELETE FROM `import_staging` WHERE `scope` = ?", arrayOf(scope))
            return 0
        }
        sdb.execSQL("DELETE FROM `import_staging` WHERE `scope` = ?", arrayOf(scope))
        return stale
    }

    /** Build the existing-content fingerprints for the given movie ids (for diffing). */
    internal suspend fun existingMovieHashes(ids: List<Long>): Map<Long, String> {
        // Looked up in chunks of 400 ids.
        val rows = ArrayList<MovieDiffRow>()
        // The ids are queried 400 at a time, so 1000 ids make three queries of 400, 400 and 200.
        // Ids with no stored row are absent from the map.
        ids.chunked(400).forEach { rows.addAll(movies.diffRowsByIds(it)) }
        return buildMap(rows.size) {
            rows.forEach { row ->
                put(row.streamId, CatalogDiffEngine.movieHash(row.name, row.providerTitle, row.posterUrl, row.tmdbId, row.addedAt, row.containerExt, row.year, row.categoryId))
            }
        }
    }

    /** Build the existing-content fingerprints for the given series ids (for diffing). */
    internal suspend fun existingSeriesHashes(ids: List<Long>): Map<Long, String> {
        // Looked up in chunks of 400 ids.
        val rows = ArrayList<SeriesDiffRow>()
        ids.chunked(400).forEach { rows.addAll(series.diffRowsByIds(it)) }
        return buildMap(rows.size) {
            rows.forEach { row ->
                put(row.seriesId, CatalogDiffEngine.seriesHash(row.name, row.providerTitle, row.posterUrl, row.tmdbId, row.addedAt, row.year, row.categoryId))
            }
        }
    }

    /**
     * Argument order must match existingMovieHashes, or identical rows hash differently.
     */
    internal fun movieRowHash(row: MovieEntity): String =
        CatalogDiffEngine.movieHash(row.name, row.providerTitle, row.posterUrl, row.tmdbId, row.addedAt, row.containerExt, row.year, row.categoryId)

    /**
     * Argument order must match existingSeriesHashes.
     */
    internal fun seriesRowHash(row: SeriesEntity): String =
        CatalogDiffEngine.seriesHash(row.name, row.providerTitle, row.posterUrl, row.tmdbId, row.addedAt, row.year, row.categoryId)

    /**
     * Prefers the stored metadata (tmdb id, year, overview, rating, backdrop, update time) over
     * the fresh row, keeps the stored name once metadata exists and the name is displayable,
     * and uses the trimmed fresh poster, falling back to the trimmed stored one.
     */
    private fun withPreservedProviderState(entity: MovieEntity, old: MovieProviderState?): MovieEntity {
        // Without stored state the entity is returned as is, with its poster untrimmed.
        old ?: return entity
        // Stored metadata counts as present if any of the update time, tmdb id or non-blank
        // overview is set.
        val canPreserve = old.metadataUpdatedAt != null || old.tmdbId != null || !old.overview.isNullOrBlank()
        // A poster that is blank after trimming is treated as missing.
        val poster = entity.posterUrl?.trim()?.takeIf { it.isNotBlank() }
        val oldPoster = old.posterUrl?.trim()?.takeIf { it.isNotBlank() }
        // The stored name survives only with metadata present and a displayable name.
        val preservedName = if (canPreserve && !MediaTitleNormalizer.isBadDisplayTitle(old.name)) old.name else entity.name
        // Stored metadata fields win even when the fresh row has its own non-null values.
        return entity.copy(
            name = preservedName,
            posterUrl = poster ?: oldPoster,
            tmdbId = old.tmdbId ?: entity.tmdbId,
            year = old.year ?: entity.year,
            overview = old.overview ?: entity.overview,
            rating = old.rating ?: entity.rating,
            backdropUrl = old.backdropUrl ?: entity.backdropUrl,
            metadataUpdatedAt = old.metadataUpdatedAt ?: entity.metadataUpdatedAt
        )
    }

    /**
     * Same rules as the movie overload.
     */
    private fun withPreservedProviderState(entity: SeriesEntity, old: SeriesProviderState?): SeriesEntity {
        old ?: return entity
        val canPreserve = old.metadataUpdatedAt != null || old.tmdbId != null || !old.overview.isNullOrBlank()
        val poster = entity.posterUrl?.trim()?.takeIf { it.isNotBlank() }
        val oldPoster = old.posterUrl?.trim()?.takeIf { it.isNotBlank() }
        val preservedName = if (canPreserve && !MediaTitleNormalizer.isBadDisplayTitle(old.name)) old.name else entity.name
        return entity.copy(
            name = preservedName,
            posterUrl = poster ?: oldPoster,
            tmdbId = old.tmdbId ?: entity.tmdbId,
            year = old.year ?: entity.year,
            overview = old.overview ?: entity.overview,
            rating = old.rating ?: entity.rating,
            backdropUrl = old.backdropUrl ?: entity.backdropUrl,
            metadataUpdatedAt = old.metadataUpdatedAt ?: entity.metadataUpdatedAt
        )
    }

}
