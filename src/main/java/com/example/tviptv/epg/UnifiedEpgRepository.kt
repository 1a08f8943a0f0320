/*
 * Resolves an EPG programme list for a live stream by trying, in order, the stream's saved
 * per-profile mapping, the provider's short EPG fetched per stream and cached in the EPG database,
 * the provider's imported XML guide, and finally ranked matches in external sources, returning the
 * first non-empty result. Every path ends in the same read of the programme table, which keeps
 * rows in a window around the current time and converts them to EpgListing with second timestamps.
 * Mappings are keyed by active profile, provider key and stream id, and automatic matches are
 * written back so later calls take the mapping path. Refreshes of imported sources are gated by
 * per-source state rows and a mutex shared by all instances.
 */
package com.example.tviptv.epg

import android.content.Context
import androidx.room.withTransaction
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.db.CatalogDatabase
import com.example.tviptv.localization.uiText
import com.example.tviptv.prefs.XtreamCreds
import com.example.tviptv.profiles.ProfilesStore
import com.example.tviptv.provider.ContentProviderRepository
import com.example.tviptv.xtream.EpgListing
import com.example.tviptv.xtream.EpgTimeFormatter
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Holds one provider's credentials; every mapping key and cache id below derives from them, so one
 * instance serves one provider.
 */
class UnifiedEpgRepository(
    private val context: Context,
    internal val creds: XtreamCreds
) {
    internal val appContext = context.applicationContext
    internal val db = EpgDatabase.get(appContext)
    private val catalogDb = CatalogDatabase.get(appContext)
    internal val importer = EpgImporter(appContext)
    /**
     * Derived from creds; scopes mappings and the per-stream short-EPG cache ids to this provider.
     */
    internal val providerKey = EpgImporter.providerKey(creds)
    /**
     * Source id under which the provider's imported XML guide is stored and its refresh state is
     * tracked.
     */
    private val providerSourceId = EpgImporter.providerSourceId(providerKey)
    /**
     * Lazy, so the network repository is only built when the short EPG is first fetched.
     */
    private val xtream: ContentProviderRepository by lazy { ServiceLocator.getXtreamRepository(appContext, creds) }

    /**
     * Each step returns as soon as it yields rows. A DISABLED mapping returns nothing at all, and
     * a MANUAL mapping that points at the provider's own XML source and finds no rows also returns
     * nothing instead of falling through. Other saved mappings with no rows fall through like a
     * missing mapping.
     */
    suspend fun listings(streamId: Long, channelName: String, limit: Int = 48): List<EpgListing> =
        withContext(Dispatchers.IO) {
            val profileId = ProfilesStore.activeProfileIdFlow(appContext).first()
            val savedMapping = db.mappingDao().get(profileId, providerKey, streamId)
            savedMapping?.let { mapping ->
                if (mapping.mode == "DISABLED") return@withContext emptyList()
                val mapped = listingsForMapping(mapping, limit = limit, refreshMojTv = true)
                if (mapped.isNotEmpty()) return@withContext mapped
                if (mapping.mode == "MANUAL" && mapping.sourceId == providerSourceId) return@withContext emptyList()
            }
            // Failures of the short EPG are turned into an empty list here, so the XML and
            // external paths still run.
            val providerShort = runCatching { providerShortListings(streamId, limit) }.getOrDefault(emptyList())
            if (providerShort.isNotEmpty()) return@withContext providerShort
            // The provider XML guide is only refreshed after the short EPG came back empty.
            refreshProviderIfNeeded()
            val providerXml = providerXmlListings(streamId, channelName, limit)
            if (providerXml.isNotEmpty()) return@withContext providerXml
            // The saved mapping is passed on so an AUTO mapping to an external source can be read
            // before ranking anew.
            automaticExternalListings(profileId, streamId, channelName, limit, savedMapping)
        }

    /**
     * Reads candidates from the local channel table; only when that read is empty and
     * refreshIfEmpty is set does it import the source, not forced, and read once more.
     */
    suspend fun suggestions(
        source: EpgSource,
        providerChannelName: String,
        query: String = "",
        limit: Int = 120,
        refreshIfEmpty: Boolean = true
    ): List<EpgChannelCandidate> = withContext(Dispatchers.IO) {
        val normalizedQuery = EpgMatcher.normalize(query)
        val rows = if (normalizedQuery.isBlank()) {
            db.channelDao().list(source.id, limit)
        } else {
            db.channelDao().search(source.id, normalizedQuery, limit)
        }.ifEmpty {
            if (!refreshIfEmpty) emptyList() else {
                refreshSource(source, force = false)
                if (normalizedQuery.isBlank()) {
                    db.channelDao().list(source.id, limit)
                } else {
                    db.channelDao().search(source.id, normalizedQuery, limit)
                }
            }
        }
        // Ranking uses the typed query, or the provider's channel name when the query is blank.
        EpgMatcher.rank(query.ifBlank { providerChannelName }, rows)
    }

    suspend fun refreshSource(source: EpgSource, force: Boolean = true) =
        importer.refreshSource(source, creds, force)

    suspend fun refreshAll(force: Boolean = false) =
        importer.refreshAll(creds, force)

    suspend fun currentMapping(streamId: Long): EpgMappingEntity? {
        val profileId = ProfilesStore.activeProfileIdFlow(appContext).first()
        return db.mappingDao().get(profileId, providerKey, streamId)
    }

    /**
     * Overwrites any mapping for this stream in the active profile. A MojTV pick is loaded at once
     * through the importer's per-channel refresh.
     */
    suspend fun saveManualMapping(streamId: Long, providerChannelName: String, candidate: EpgChannelCandidate) {
        val profileId = ProfilesStore.activeProfileIdFlow(appContext).first()
        db.mappingDao().upsert(
            EpgMappingEntity(
                profileId = profileId,
                providerKey = providerKey,
                streamId = streamId,
                providerChannelName = providerChannelName,
                mode = "MANUAL",
                sourceId = candidate.sourceId,
                channelId = candidate.channelId,
                channelName = candidate.displayName
            )
        )
        if (candidate.sourceId == EpgSource.MOJTV.id) {
            importer.refreshMojTvChannel(candidate.channelId, candidate.displayName)
        }
    }

    /**
     * Stores an AUTO mapping with no source or channel, which replaces any previous manual or
     * automatic choice for this stream.
     */
    suspend fun setAutomatic(streamId: Long, providerChannelName: String) {
        val profileId = ProfilesStore.activeProfileIdFlow(appContext).first()
        db.mappingDao().upsert(
            EpgMappingEntity(
                profileId = profileId,
                providerKey = providerKey,
                streamId = streamId,
                providerChannelName = providerChannelName,
                mode = "AUTO"
            )
        )
        // Зарежда програмата веднага, за да се потърси автоматично съвпадение.
        listings(streamId, providerChannelName, limit = 8)
    }

    /**
     * With this mapping, listings returns an empty list before any source is consulted.
     */
    suspend fun setDisabled(streamId: Long, providerChannelName: String) {
        val profileId = ProfilesStore.activeProfileIdFlow(appContext).first()
        db.mappingDao().upsert(
            EpgMappingEntity(
                profileId = profileId,
                providerKey = providerKey,
                streamId = streamId,
                providerChannelName = providerChannelName,
                mode = "DISABLED"
            )
        )
    }

    /**
     * With no row, listings skips the mapping step and runs the provider and automatic paths.
     */
    suspend fun deleteMapping(streamId: Long) {
        val profileId = ProfilesStore.activeProfileIdFlow(appContext).first()
        db.mappingDao().delete(profileId, providerKey, streamId)
    }

    suspend fun mappings(): List<EpgMappingEntity> {
        val profileId = ProfilesStore.activeProfileIdFlow(appContext).first()
        return db.mappingDao().list(profileId, providerKey)
    }

    /**
     * Counts only state rows for the provider XML source and the EpgSource entries. A source
     * counts as synced once it has a success and no recorded error; every row with an error adds
     * to the pending count shown after the bullet.
     */
    suspend fun statusSummary(): String = withContext(Dispatchers.IO) {
        val externalSourceIds = EpgSource.entries.map { it.id }.toSet()
        val states = db.sourceStateDao().list().filter {
            it.sourceId == providerSourceId || it.sourceId in externalSourceIds
        }
        // Latest success over all counted rows; 0 means none and shows the never text.
        val lastSuccess = states.maxOfOrNull { it.lastSuccessAt } ?: 0L
        val syncedSources = states.asSequence()
            .filter { it.lastSuccessAt > 0L && it.lastError.isNullOrBlank() }
            .map { it.sourceId }
            .distinct()
            .count()
        val pending = states.count { !it.lastError.isNullOrBlank() }
        val mappings = db.mappingDao().list(ProfilesStore.activeProfileIdFlow(appContext).first(), providerKey)
        val manual = mappings.count { it.mode == "MANUAL" }
        // AUTO rows only count as hits once a channel was saved by a successful match.
        val autoHits = mappings.count { it.mode == "AUTO" && !it.channelId.isNullOrBlank() }
        val lastRefresh = if (lastSuccess <= 0L) uiText(appContext, R.string.runtime_never) else {
            DateFormat.getDateTimeInstance(
                DateFormat.SHORT,
                DateFormat.SHORT
            ).format(Date(lastSuccess))
        }
        val base = uiText(
            appContext,
            R.string.runtime_epg_status_summary,
            lastRefresh,
            syncedSources,
            manual,
            autoHits
        )
        if (pending > 0) "$base • ${uiText(appContext, R.string.runtime_pending_retry_value, pending)}" else base
    }

    /**
     * Returns empty when the mapping has no source or channel, as the rows written by setAutomatic
     * and setDisabled do. MojTV is refreshed once, only when refreshMojTv is set and the first
     * read was empty.
     */
    internal suspend fun listingsForMapping(
        mapping: EpgMappingEntity,
        limit: Int,
        refreshMojTv: Boolean
    ): List<EpgListing> {
        val sourceId = mapping.sourceId ?: return emptyList()
        val channelId = mapping.channelId ?: return emptyList()
        val rows = programs(sourceId, channelId, limit)
        if (rows.isEmpty() && refreshMojTv && sourceId == EpgSource.MOJTV.id) {
            importer.refreshMojTvChannel(channelId, mapping.channelName ?: mapping.providerChannelName)
            return programs(sourceId, channelId, limit)
        }
        return rows
    }

    internal suspend fun providerXmlListings(streamId: Long, channelName: String, limit: Int): List<EpgListing> {
        // The catalog's EPG channel id is tried first; a blank or missing id, or one with no rows,
        // falls back to name matching.
        val savedId = catalogDb.liveDao().epgChannelId(streamId)?.trim().orEmpty()
        if (savedId.isNotBlank()) {
            val direct = programs(providerSourceId, savedId, limit)
            if (direct.isNotEmpty()) return direct
        }
        // Unlike the automatic path, this match is used without a score threshold.
        val match = bestMatch(providerSourceId, channelName)
        return if (match == null) emptyList() else programs(match.sourceId, match.channelId, limit)
    }

    /**
     * Staleness is checked before and again inside the lock, so callers that waited behind another
     * refresh skip a second import.
     */
    internal suspend fun refreshProviderIfNeeded() {
        // A fixed marker password skips the provider XML refresh entirely.
        if (creds.password == "__DELTA_STALKER_PORTAL__") return
        if (!epgSourceNeedsRefresh(providerSourceId)) return

        EPG_REFRESH_MUTEX.withLock {
            if (epgSourceNeedsRefresh(providerSourceId)) {
                importer.refreshProvider(creds, force = false)
            }
        }
    }

    internal suspend fun automaticExternalListings(
        profileId: String,
        streamId: Long,
        channelName: String,
        limit: Int,
        savedMapping: EpgMappingEntity?
    ): List<EpgListing> {
        // A saved source counts only for an AUTO mapping whose source is in AUTO_SOURCE_ORDER; any
        // other mapping leads straight to ranking.
        val savedSource = savedMapping
            ?.takeIf { it.mode == "AUTO" }
            ?.sourceId
            ?.let { sourceId -> AUTO_SOURCE_ORDER.firstOrNull { it.id == sourceId } }

        // The saved channel is read, then its source is refreshed if stale and read again, before
        // any ranking.
        if (savedMapping != null && savedSource != null && !savedMapping.channelId.isNullOrBlank()) {
            listingsForMapping(savedMapping, limit = limit, refreshMojTv = false)
                .takeIf { it.isNotEmpty() }?.let { return it }
            refreshAutomaticSourceIfNeeded(savedSource)
            listingsForMapping(savedMapping, limit = limit, refreshMojTv = false)
                .takeIf { it.isNotEmpty() }?.let { return it }
        }

        // Sources are tried in AUTO_SOURCE_ORDER. Each is first matched against what is already
        // stored, then refreshed if stale and matched again; for the saved source the first try is
        // skipped. Example: if EPG_SHARE yields a match scoring 0.9 that has rows, GLOBE_TV and
        // TV_PROFIL are never touched.
        for (source in AUTO_SOURCE_ORDER) {
            if (source != savedSource) {
                findAndSaveAutomaticMatch(profileId, streamId, channelName, limit, source)?.let { return it }
            }
            refreshAutomaticSourceIfNeeded(source)
            findAndSaveAutomaticMatch(profileId, streamId, channelName, limit, source)?.let { return it }
        }
        return emptyList()
    }

    private suspend fun findAndSaveAutomaticMatch(
        profileId: String,
        streamId: Long,
        channelName: String,
        limit: Int,
        source: EpgSource
    ): List<EpgListing>? {
        // Returns null, so the caller moves on, when there is no candidate, the best score is
        // under 0.82, or the matched channel has no rows in the window.
        val match = bestMatch(source.id, channelName) ?: return null
        if (match.score < AUTO_MATCH_THRESHOLD) return null
        val listings = programs(match.sourceId, match.channelId, limit)
        if (listings.isEmpty()) return null
        // Saving the match means the next call finds it through the saved-mapping path and skips
        // ranking. A manual mapping is kept as it is.
        val existing = db.mappingDao().get(profileId, providerKey, streamId)
        if (existing?.mode != "MANUAL") db.mappingDao().upsert(
            EpgMappingEntity(
                profileId = profileId,
                providerKey = providerKey,
                streamId = streamId,
                providerChannelName = channelName,
                mode = "AUTO",
                sourceId = match.sourceId,
                channelId = match.channelId,
                channelName = match.displayName
            )
        )
        return listings
    }

    private suspend fun refreshAutomaticSourceIfNeeded(source: EpgSource) {
        if (!epgSourceNeedsRefresh(source.id)) return
        EPG_REFRESH_MUTEX.withLock {
            if (epgSourceNeedsRefresh(source.id)) {
                importer.refreshSource(source, creds, force = false)
            }
        }
    }

    /**
     * A source with no state row always needs a refresh, and any attempt in the last 15 minutes
     * blocks one. Otherwise it is stale when it never succeeded, its last success is 6 hours old
     * or lies in the future, or any row holds an error. Example: last attempt 20 minutes ago,
     * success 7 hours ago, no error: the window check passes and the age check returns true.
     */
    private suspend fun epgSourceNeedsRefresh(sourceId: String): Boolean {
        val now = System.currentTimeMillis()
        val states = db.sourceStateDao().list().filter { it.sourceId == sourceId }
        if (states.isEmpty()) return true
        val lastAttempt = states.maxOfOrNull { it.lastAttemptAt } ?: 0L
        if (lastAttempt > 0L && now - lastAttempt in 0 until AUTO_SOURCE_RETRY_MS) return false
        val lastSuccess = states.maxOfOrNull { it.lastSuccessAt } ?: 0L
        val hasFreshError = states.any { state ->
            !state.lastError.isNullOrBlank() &&
                !(state.lastAttemptAt > 0L && now - state.lastAttemptAt < AUTO_SOURCE_RETRY_MS)
        }
        return lastSuccess <= 0L || now - lastSuccess !in 0 until AUTO_SOURCE_FRESH_MS || hasFreshError
    }

    /**
     * Per-stream cache of the provider's short EPG, stored as its own source and document. Cached
     * rows within 10 minutes of the last success are returned as they are. Otherwise a new fetch
     * waits 5 minutes after the last attempt, or only 30 seconds when the cache is empty, and
     * inside that wait the cache, possibly empty, is returned.
     */
    internal suspend fun providerShortListings(streamId: Long, limit: Int): List<EpgListing> {
        val now = System.currentTimeMillis()
        val safeLimit = limit.coerceIn(1, 200)
        val providerSourceId = providerShortSourceId(providerKey)
        val providerDocumentId = providerShortDocumentId(providerKey, streamId)
        val channelId = streamId.toString()
        val state = db.sourceStateDao().get(providerDocumentId)
        val cached = programs(providerSourceId, channelId, safeLimit)
        if (cached.isNotEmpty() && state != null && now - state.lastSuccessAt in 0 until PROVIDER_SHORT_SUCCESS_TTL_MS) {
            return cached
        }

        val retryTtl = if (cached.isEmpty()) PROVIDER_SHORT_EMPTY_RETRY_MS else PROVIDER_SHORT_RETRY_MS
        if (state != null && now - state.lastAttemptAt in 0 until retryTtl) return cached

        val response = runCatching {
            // Fetches at least 48 items, more when the requested limit is larger.
            xtream.shortEpg(streamId, maxOf(safeLimit, PROVIDER_SHORT_CACHE_LIMIT))
        }.getOrElse { error ->
            if (error is CancellationException) throw error
            db.sourceStateDao().upsert(
                (state ?: EpgSourceStateEntity(providerDocumentId, providerSourceId)).copy(
                    lastAttemptAt = now,
                    lastError = error.message?.take(180) ?: error.javaClass.simpleName
                )
            )
            return cached
        }

        val rows = providerShortProgramRows(providerSourceId, providerDocumentId, channelId, response)
        // The document's rows are replaced in one transaction, so readers never see it half
        // cleared. An empty response still clears the old rows and stamps the attempt but keeps
        // the previous success time.
        db.withTransaction {
            db.programDao().clearDocument(providerSourceId, providerDocumentId)
            if (rows.isNotEmpty()) db.programDao().upsertAll(rows)
            db.sourceStateDao().upsert(
                (state ?: EpgSourceStateEntity(providerDocumentId, providerSourceId)).copy(
                    lastAttemptAt = now,
                    lastSuccessAt = if (rows.isEmpty()) state?.lastSuccessAt ?: 0L else now,
                    programCount = rows.size,
                    lastError = null
                )
            )
        }
        // Read back through programs, so the result gets the same time window and limit as every
        // other path.
        return programs(providerSourceId, channelId, safeLimit)
    }

    /**
     * Items without a parsable start are dropped and the rest sorted by start. Example: a 10:00
     * item and an 11:00 item, both without an end, become 10:00 to 11:00 and 11:00 to 13:00. Items
     * sharing a start fall back to the 2 hour default, and blank titles are skipped.
     */
    private fun providerShortProgramRows(
        sourceId: String,
        documentId: String,
        channelId: String,
        items: List<EpgListing>
    ): List<EpgProgramEntity> {
        val sorted = items
            .mapNotNull { item -> EpgTimeFormatter.startMs(item)?.let { start -> item to start } }
            .sortedBy { it.second }

        return buildList {
            sorted.forEachIndexed { index, (item, start) ->
                val nextStart = sorted.getOrNull(index + 1)?.second
                val stop = EpgTimeFormatter.endMs(item)
                    ?.takeIf { it > start }
                    ?: nextStart?.takeIf { it > start }
                    ?: (start + DEFAULT_PROGRAM_DURATION_MS)
                val title = item.title?.trim().orEmpty()
                if (title.isNotBlank() && stop > start) {
                    add(
                        EpgProgramEntity(
                            sourceId = sourceId,
                            documentId = documentId,
                            channelId = channelId,
                            startMs = start,
                            endMs = stop,
                            title = title,
                            description = item.description?.trim()?.takeIf { it.isNotBlank() }
                        )
                    )
                }
            }
        }
    }

    /**
     * Queries from 2 hours back to 9 days ahead, at least 64 rows, then drops leading rows that
     * ended at or before now and cuts to the limit. Example: limit 0 becomes 1 and 500 becomes
     * 200; limit 8 queries 64 rows and returns at most 8. Times turn from milliseconds into
     * seconds.
     */
    private suspend fun programs(sourceId: String, channelId: String, limit: Int): List<EpgListing> {
        val now = System.currentTimeMillis()
        val safeLimit = limit.coerceIn(1, 200)
        val rows = db.programDao().listings(
            sourceId = sourceId,
            channelId = channelId,
            fromMs = now - DEFAULT_PROGRAM_DURATION_MS,
            toMs = now + (9 * 24 * 60 * 60 * 1000L),
            limit = maxOf(safeLimit, PROGRAM_QUERY_MIN_LIMIT)
        )
        return rows
            .dropWhile { it.endMs <= now }
            .take(safeLimit)
            .map { entity ->
                EpgListing(
                    title = entity.title,
                    description = entity.description,
                    startTimestamp = entity.startMs / 1000L,
                    stopTimestamp = entity.endMs / 1000L
                )
            }
    }

    /**
     * A blank normalized name, or a search with no hits, falls back to a plain list of up to 2000
     * channels so ranking still has candidates. Only the top-ranked candidate is returned,
     * whatever its score.
     */
    private suspend fun bestMatch(sourceId: String, providerChannelName: String): EpgChannelCandidate? {
        val normalizedQuery = EpgMatcher.normalize(providerChannelName)
        val candidates = if (normalizedQuery.isBlank()) {
            emptyList()
        } else {
            db.channelDao().search(sourceId, normalizedQuery, 180)
        }.ifEmpty {
            db.channelDao().list(sourceId, AUTO_RESOLVE_LIMIT * 250)
        }
        return EpgMatcher.rank(providerChannelName, candidates).firstOrNull()
    }

    companion object {
        /**
         * Minimum rank score for an automatic match to be used and saved.
         */
        private const val AUTO_MATCH_THRESHOLD = 0.82
        private const val AUTO_RESOLVE_LIMIT = 8
        /**
         * 6 hours; a source whose last success is older is refreshed.
         */
        private const val AUTO_SOURCE_FRESH_MS = 6 * 60 * 60 * 1000L
        /**
         * 15 minutes between refresh attempts of one source.
         */
        private const val AUTO_SOURCE_RETRY_MS = 15 * 60 * 1000L
        /**
         * Rows read per query even for small limits, before ended rows are dropped.
         */
        private const val PROGRAM_QUERY_MIN_LIMIT = 64

        private const val PROVIDER_SHORT_CACHE_LIMIT = 48
        private const val PROVIDER_SHORT_SUCCESS_TTL_MS = 10 * 60 * 1000L
        private const val PROVIDER_SHORT_RETRY_MS = 5 * 60 * 1000L
        private const val PROVIDER_SHORT_EMPTY_RETRY_MS = 30_000L
        /**
         * 2 hours; length given to a short-EPG item with no usable end, and the look-back of the
         * programme query.
         */
        private const val DEFAULT_PROGRAM_DURATION_MS = 2 * 60 * 60 * 1000L
        private fun providerShortSourceId(providerKey: String): String =
            "provider-short:$providerKey"

        private fun providerShortDocumentId(providerKey: String, streamId: Long): String =
            "${providerShortSourceId(providerKey)}:$streamId"

        /**
         * Lives in the companion, so one lock serialises refreshes across all repository
         * instances.
         */
        private val EPG_REFRESH_MUTEX = Mutex()
        /**
         * Order in which external sources are tried for automatic matches.
         */
        private val AUTO_SOURCE_ORDER = listOf(
            EpgSource.EPG_SHARE,
            EpgSource.GLOBE_TV,
            EpgSource.TV_PROFIL
        )
    }
}
