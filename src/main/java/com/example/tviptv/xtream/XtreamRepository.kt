/*
 * Wraps an Xtream-style provider API behind ContentProviderRepository and keeps time-stamped
 * caches for categories, per-category live streams, series info and short EPG. When a refresh
 * fails, it serves the stale copy from these caches. Most reads go through readWithRetry, which
 * repeats the call after 429, 5xx or I/O errors. Container extensions learned from VOD listings
 * and series info go into maps that the URL builders read, so a playback URL only reflects
 * listings fetched earlier. Large VOD and series catalogs can be streamed through
 * parseJsonArrayInBatches in chunks instead of being decoded into one list.
 */
package com.example.tviptv.xtream

import android.util.Log
import com.example.tviptv.provider.ContentProviderRepository
import com.example.tviptv.provider.ProviderLoadPolicy
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.Moshi
import java.io.EOFException
import java.io.IOException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import okio.BufferedSource
import retrofit2.HttpException

class XtreamRepository(
    internal val api: XtreamApi,
    internal val user: String,
    internal val pass: String,
    private val baseUrl: String
) : ContentProviderRepository {

    /**
     * Pairs a cached value with the wall-clock time it was stored. Every cache here treats an
     * entry as fresh while now - savedAtMs is below that cache's TTL.
     */
    internal data class CacheEntry<T>(val value: T, val savedAtMs: Long)

    /**
     * Keyed by "live", "vod" or "series" from cachedCats.
     */
    internal val catsCache = ConcurrentHashMap<String, CacheEntry<List<Category>>>()
    /**
     * Keyed as "live:<categoryId>". After each insert, trimOldestEntries cuts it back to
     * MAX_LIVE_CACHE_ENTRIES.
     */
    private val streamsCache = ConcurrentHashMap<String, CacheEntry<List<StreamItem>>>()
    private val seriesInfoCache = ConcurrentHashMap<Long, CacheEntry<SeriesInfoResponse>>()
    private val epgCache = ConcurrentHashMap<Long, CacheEntry<List<EpgListing>>>()

    /**
     * Holds trimmed, lowercased extensions per VOD stream id, written only through
     * rememberVodExtension.
     */
    private val vodExtById = ConcurrentHashMap<Long, String>()
    /**
     * Filled by seriesInfo. The episode URL builders check it before vodExtById.
     */
    private val episodeExtByStreamId = ConcurrentHashMap<Long, String>()

    /**
     * 2 days, which is 172,800,000 ms.
     */
    internal val ttlCatsMs = 2L * 24 * 60 * 60 * 1000
    private val ttlListsMs = 2L * 24 * 60 * 60 * 1000
    private val ttlSeriesInfoMs = 7L * 24 * 60 * 60 * 1000
    /**
     * 10 minutes, which is 600,000 ms.
     */
    private val ttlEpgMs = 10L * 60 * 1000

    /**
     * Returns true as soon as any one of the three category reads yields a non-empty list, so a
     * cached list counts. CancellationException is caught first and rethrown so that cancelling
     * the caller is not swallowed as a failed check.
     */
    override suspend fun validate(): Boolean = withContext(Dispatchers.IO) {
        val checks = listOf<suspend () -> Collection<*>>(
            { liveCategories() },
            { vodCategories() },
            { seriesCategories() }
        )
        for (check in checks) {
            try {
                if (check().isNotEmpty()) return@withContext true
            } catch (error: CancellationException) {
                throw error
            } catch (_: Throwable) {
                // A failing check falls through to the next one
            }
        }
        // Reached only when all three checks were empty or threw.
        false
    }

    override suspend fun liveCategories(): List<Category> =
        cachedCats("live") { readWithRetry("get_live_categories") { api.liveCategories(user, pass) } }

    override suspend fun vodCategories(): List<Category> =
        cachedCats("vod") { readWithRetry("get_vod_categories") { api.vodCategories(user, pass) } }

    override suspend fun seriesCategories(): List<Category> =
        cachedCats("series") { readWithRetry("get_series_categories") { api.seriesCategories(user, pass) } }

    /**
     * Each category has its own cache key, so different categories never overwrite each other.
     */
    override suspend fun liveStreams(categoryId: String): List<StreamItem> =
        cachedStreams("live:$categoryId") {
            readWithRetry("get_live_streams cat=$categoryId") {
                api.liveStreams(user, pass, categoryId)
            }
        }

    /**
     * Not cached and not retried. Every item's extension is still recorded for later movie URLs.
     */
    override suspend fun vodStreams(categoryId: String): List<StreamItem> =
        withContext(Dispatchers.IO) {
            api.vodStreams(user, pass, categoryId = categoryId).also { list ->
                list.forEach { s -> rememberVodExtension(s.streamId, s.containerExtension) }
            }
        }

    override suspend fun series(categoryId: String): List<SeriesItem> =
        withContext(Dispatchers.IO) {
            readWithRetry("get_series cat=$categoryId") { api.series(user, pass, categoryId) }
        }

    /**
     * Records extensions before handing each batch on, so the consumer can already build correct
     * movie URLs. Returns the total number of items delivered.
     */
    override suspend fun forEachVodBatch(
        categoryId: String,
        batchSize: Int,
        onBatch: suspend (List<StreamItem>) -> Unit
    ): Int = withContext(Dispatchers.IO) {
        // use closes the response body even when parsing or onBatch throws.
        api.vodStreamsStream(user, pass, categoryId = categoryId).use { body ->
            parseJsonArrayInBatches(body, STREAM_ITEM_ADAPTER, batchSize, "get_vod_streams") { batch ->
                batch.forEach { item -> rememberVodExtension(item.streamId, item.containerExtension) }
                onBatch(batch)
            }
        }
    }

    override suspend fun forEachSeriesBatch(
        categoryId: String,
        batchSize: Int,
        onBatch: suspend (List<SeriesItem>) -> Unit
    ): Int = withContext(Dispatchers.IO) {
        api.seriesStream(user, pass, categoryId = categoryId).use { body ->
            parseJsonArrayInBatches(body, SERIES_ITEM_ADAPTER, batchSize, "get_series", onBatch)
        }
    }

    /**
     * A cached entry is served for 7 days. A failed refresh falls back to the cached value
     * whatever its age.
     */
    override suspend fun seriesInfo(seriesId: Long): SeriesInfoResponse =
        withContext(Dispatchers.IO) {
            val now = System.currentTimeMillis()
            val cached = seriesInfoCache[seriesId]
            if (cached != null && now - cached.savedAtMs < ttlSeriesInfoMs) {
                return@withContext cached.value
            }

            try {
                val info = readWithRetry("get_series_info id=$seriesId") { api.seriesInfo(user, pass, seriesId) }
                // Flattens all seasons' episode lists. Only episodes with a non-null stream id and
                // a non-blank extension are recorded.
                info.episodes?.values?.flatten()?.forEach { ep ->
                    val sid = ep.streamId
                    val ext = ep.containerExtension
                    if (sid != null && !ext.isNullOrBlank()) {
                        episodeExtByStreamId[sid] = ext.trim()
                    }
                }
                seriesInfoCache[seriesId] = CacheEntry(info, now)
                info
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                cached?.value?.let { return@withContext it }
                throw error
            }
        }

    /**
     * Only a non-empty, fresh entry is served from cache. This call is not wrapped in
     * readWithRetry.
     */
    override suspend fun shortEpg(streamId: Long, limit: Int): List<EpgListing> =
        withContext(Dispatchers.IO) {
            val now = System.currentTimeMillis()
            val cached = epgCache[streamId]
            if (cached != null && cached.value.isNotEmpty() && now - cached.savedAtMs < ttlEpgMs) {
                return@withContext cached.value
            }

            try {
                val listings = api.shortEpg(user, pass, streamId = streamId, limit = limit).listings.orEmpty()
                    .map(EpgTextDecoder::cleanListing)
                // Empty results drop the entry, so the next call asks the provider again instead
                // of caching "no guide".
                if (listings.isEmpty()) {
                    epgCache.remove(streamId)
                } else {
                    epgCache[streamId] = CacheEntry(listings, now)
                }
                listings
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                cached?.value?.let { return@withContext it }
                throw error
            }
        }

    /**
     * The URL is plain concatenation, so baseUrl must already end with a slash.
     */
    fun liveUrlPrimary(streamId: Long): String =
        "${baseUrl}live/$user/$pass/$streamId.m3u8"

    /**
     * Fallback order: the .ts variant first, then the bare id without an extension.
     */
    fun liveUrlFallbacks(streamId: Long): List<String> = listOf(
        "${baseUrl}live/$user/$pass/$streamId.ts",
        "${baseUrl}live/$user/$pass/$streamId"
    )

    /**
     * Extension precedence: the hint, then the remembered VOD extension, then "mp4". For example,
     * a hint of " MKV " gives "….mkv".
     */
    fun movieUrlPrimary(streamId: Long, extHint: String? = null): String {
        val ext = extHint?.trim()?.lowercase()?.takeIf { it.isNotBlank() }
            ?: vodExtById[streamId]?.trim()?.lowercase()?.takeIf { it.isNotBlank() }
            ?: "mp4"
        return "${baseUrl}movie/$user/$pass/$streamId.$ext"
    }

    /**
     * Gives the five fixed extensions minus the current one, then the bare URL. For example, a
     * current "mkv" yields mp4, avi, ts, m3u8, bare. With nothing known, currentExt is empty and
     * all five are listed.
     */
    fun movieUrlFallbacks(streamId: Long, extHint: String? = null): List<String> {
        val currentExt = extHint?.trim()?.lowercase()?.takeIf { it.isNotBlank() }
            ?: vodExtById[streamId]?.trim()?.lowercase().orEmpty()
        // LinkedHashSet keeps insertion order and drops duplicates.
        val urls = LinkedHashSet<String>()
        fun add(ext: String?) {
            val e = ext?.trim()?.lowercase().orEmpty()
            if (e.isNotBlank() && e != currentExt) urls.add("${baseUrl}movie/$user/$pass/$streamId.$e")
        }
        add("mp4"); add("mkv"); add("avi"); add("ts"); add("m3u8")
        urls.add("${baseUrl}movie/$user/$pass/$streamId")
        return urls.toList()
    }

    /**
     * Precedence: the episode extension from seriesInfo, then the VOD map, then "mp4" if both are
     * missing or blank.
     */
    fun seriesEpisodeUrlPrimary(streamId: Long): String {
        val ext = (episodeExtByStreamId[streamId]?.trim()?.lowercase()
            ?: vodExtById[streamId]?.trim()?.lowercase())
            ?.takeIf { it.isNotBlank() }
            ?: "mp4"
        return "${baseUrl}series/$user/$pass/$streamId.$ext"
    }

    fun seriesEpisodeUrlFallbacks(streamId: Long): List<String> {
        // Mirrors movieUrlFallbacks, with the episode map taking priority over the VOD map when
        // choosing the extension to exclude.
        val currentExt = episodeExtByStreamId[streamId]?.trim()?.lowercase()
            ?: vodExtById[streamId]?.trim()?.lowercase().orEmpty()
        val urls = LinkedHashSet<String>()
        fun add(ext: String?) {
            val e = ext?.trim()?.lowercase().orEmpty()
            if (e.isNotBlank() && e != currentExt) urls.add("${baseUrl}series/$user/$pass/$streamId.$e")
        }
        add("mp4"); add("mkv"); add("avi"); add("ts"); add("m3u8")
        urls.add("${baseUrl}series/$user/$pass/$streamId")
        return urls.toList()
    }

    /**
     * Full live list with retry but no cache.
     */
    override suspend fun liveStreamsAll(): List<StreamItem> =
        withContext(Dispatchers.IO) {
            readWithRetry("get_live_streams") { api.liveStreams(user, pass) }
        }

    override suspend fun vodStreamsAll(): List<StreamItem> =
        withContext(Dispatchers.IO) {
            // Like vodStreams, this records every item's extension after the retried read.
            readWithRetry("get_vod_streams") { api.vodStreams(user, pass) }.also { list ->
                list.forEach { s -> rememberVodExtension(s.streamId, s.containerExtension) }
            }
        }

    override suspend fun seriesAll(): List<SeriesItem> =
        withContext(Dispatchers.IO) {
            readWithRetry("get_series (all)") { api.series(user, pass) }
        }

    /**
     * The interface exposes only the primary URLs. Fallback lists are reachable only through the
     * public methods above.
     */
    override suspend fun liveUrl(streamId: Long): String = liveUrlPrimary(streamId)
    override suspend fun movieUrl(streamId: Long, extHint: String?): String = movieUrlPrimary(streamId, extHint)
    override suspend fun seriesEpisodeUrl(streamId: Long): String = seriesEpisodeUrlPrimary(streamId)

    /**
     * Empty lists are cached like any other result. On failure, a cached list of any age is
     * returned before the error is rethrown.
     */
    private suspend fun cachedCats(
        kind: String,
        block: suspend () -> List<Category>
    ): List<Category> = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        val cached = catsCache[kind]
        if (cached != null && now - cached.savedAtMs < ttlCatsMs) return@withContext cached.value
        try {
            val list = block()
            catsCache[kind] = CacheEntry(list, now)
            list
        } catch (error: Throwable) {
            if (error is CancellationException) throw error
            cached?.value ?: throw error
        }
    }

    /**
     * Same freshness and failure rules as cachedCats, but storage is gated by list size.
     */
    private suspend fun cachedStreams(
        key: String,
        block: suspend () -> List<StreamItem>
    ): List<StreamItem> = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        val cached = streamsCache[key]
        if (cached != null && now - cached.savedAtMs < ttlListsMs) return@withContext cached.value
        try {
            val list = block()
            // A list the policy accepts is always returned. It is stored only if it has at most
            // 5,000 items, so a 6,000-item category is refetched every call.
            if (ProviderLoadPolicy.shouldCacheProviderResponse(list.size)) {
                if (list.size <= MAX_CACHED_LIVE_ITEMS) {
                    streamsCache[key] = CacheEntry(list, System.currentTimeMillis())
                    // At most two category lists are kept; the oldest by savedAtMs is evicted
                    // first.
                    trimOldestEntries(streamsCache, MAX_LIVE_CACHE_ENTRIES)
                }
                return@withContext list
            }
            // Response is not cacheable: fall back to a non-empty stale copy, if any
            cached?.value?.takeIf { it.isNotEmpty() } ?: emptyList()
        } catch (error: Throwable) {
            if (error is CancellationException) throw error
            cached?.value ?: throw error
        }
    }

    /**
     * Reads a top-level JSON array element by element and calls onBatch every batchSize items. For
     * example, 250 items with batchSize 100 give batches of 100, 100 and 50, and the method
     * returns 250.
     */
    internal suspend fun <T> parseJsonArrayInBatches(
        body: ResponseBody,
        adapter: JsonAdapter<T>,
        batchSize: Int,
        contextLabel: String,
        onBatch: suspend (List<T>) -> Unit
    ): Int {
        val source: BufferedSource = body.source()
        // An empty body counts as zero items instead of a parse error.
        if (source.exhausted()) return 0

        val reader = JsonReader.of(source)
        val first = try {
            reader.peek()
        } catch (_: EOFException) {
            return 0
        }

        // A literal JSON null is treated as an empty catalog.
        if (first == JsonReader.Token.NULL) {
            reader.skipValue()
            return 0
        }

        // Any other top-level value is an error. An object response, for example, gives
        // "get_vod_streams returned begin_object instead of a JSON array".
        if (first != JsonReader.Token.BEGIN_ARRAY) {
            throw IOException("$contextLabel returned ${first.name.lowercase()} instead of a JSON array")
        }

        var emitted = 0
        var buffer = ArrayList<T>(batchSize)
        reader.beginArray()
        while (reader.hasNext()) {
            // Checks for cancellation between items so that a long catalog parse can be stopped
            // promptly.
            coroutineContext.ensureActive()
            val item = adapter.fromJson(reader)
            // Elements that decode to null are dropped and are not counted in the total.
            if (item != null) buffer.add(item)
            if (buffer.size >= batchSize) {
                onBatch(buffer)
                emitted += buffer.size
                // A fresh list is allocated instead of clearing, because onBatch may still hold
                // the list it received.
                buffer = ArrayList(batchSize)
            }
        }
        reader.endArray()

        // Delivers the final partial batch, if any.
        if (buffer.isNotEmpty()) {
            onBatch(buffer)
            emitted += buffer.size
        }
        return emitted
    }

    /**
     * Null ids, null or blank extensions are ignored. Stored values are trimmed and lowercased.
     */
    internal fun rememberVodExtension(streamId: Long?, extension: String?) {
        if (streamId == null || extension == null) return
        val ext = extension.trim().lowercase()
        if (ext.isBlank()) return
        // At 4,000 entries the whole map is cleared, so earlier ids fall back to "mp4" until they
        // are listed again.
        if (vodExtById.size >= MAX_VOD_EXTENSION_ENTRIES) {
            vodExtById.clear()
        }
        vodExtById[streamId] = ext
    }

    private fun <T> trimOldestEntries(
        cache: ConcurrentHashMap<String, CacheEntry<T>>,
        keepEntries: Int
    ) {
        // Keeps evicting the entry with the smallest savedAtMs until the size limit holds. The
        // loop stops if the map empties concurrently.
        while (cache.size > keepEntries) {
            val oldest = cache.entries.minByOrNull { it.value.savedAtMs } ?: return
            // The two-argument remove deletes only if the key still maps to that exact entry, so a
            // value written concurrently is kept.
            cache.remove(oldest.key, oldest.value)
        }
    }

    // Retries transient provider errors up to MAX_READ_ATTEMPTS times with a growing delay
    private suspend fun <T> readWithRetry(operation: String, block: suspend () -> T): T {
        // Trace with MAX_READ_ATTEMPTS = 2: the first call fails, wait 350 ms; the second fails,
        // wait 700 ms; the third failure is rethrown. That is at most three calls.
        var attempt = 0
        while (true) {
            try {
                return block()
            } catch (t: CancellationException) {
                throw t
            } catch (t: Throwable) {
                if (!isRetryableProviderError(t) || attempt >= MAX_READ_ATTEMPTS) {
                    throw t
                }
                attempt++
                Log.w(
                    LOG_TAG,
                    "Retrying $operation (attempt $attempt/$MAX_READ_ATTEMPTS) after ${t.javaClass.simpleName}"
                )
                delay(RETRY_BACKOFF_MS * attempt)
            }
        }
    }

    /**
     * Rate limiting (429) and server errors are retried, while other HTTP codes are not.
     * UnknownHostException must be checked before IOException because it is a subclass of it.
     */
    private fun isRetryableProviderError(error: Throwable): Boolean = when (error) {
        is HttpException -> error.code() == 429 || error.code() in 500..599
        is UnknownHostException -> false
        is IOException -> true
        else -> false
    }

    internal companion object {
        const val LOG_TAG = "XtreamRepository"
        const val MAX_LIVE_CACHE_ENTRIES = 2
        const val MAX_CACHED_LIVE_ITEMS = 5_000
        const val MAX_VOD_EXTENSION_ENTRIES = 4_000
        const val MAX_READ_ATTEMPTS = 2
        const val RETRY_BACKOFF_MS = 350L
        /**
         * These shared adapters are reused for every item parsed by the batch methods.
         */
        val STREAMING_MOSHI: Moshi = Moshi.Builder().build()
        val STREAM_ITEM_ADAPTER: JsonAdapter<StreamItem> = STREAMING_MOSHI.adapter(StreamItem::class.java)
        val SERIES_ITEM_ADAPTER: JsonAdapter<SeriesItem> = STREAMING_MOSHI.adapter(SeriesItem::class.java)
    }
}
