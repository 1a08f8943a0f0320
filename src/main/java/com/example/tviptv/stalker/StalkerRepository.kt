/*
 * Every public operation here runs on the IO dispatcher and reaches the portal through call(),
 * which first makes sure a session exists and then lets request() build a load.php/portal.php URL
 * from type, action and parameters. List actions go through pagedRows, and the row converters turn
 * each page into catalog items while recording the rows' play commands in the command store.
 * Playback methods later read those commands back and pass them to createLink, so a stream can
 * only be played after a listing call has seen it. The endpoint, token, profile name and cookie
 * jar are shared between calls. Session setup is serialised by sessionLock, and every cookie
 * access is synchronized on the map. Within a session, handshake must run before profile, because
 * profile needs the bearer token and the cookies.
 */
package com.example.tviptv.stalker

import android.content.Context
import com.example.tviptv.net.DeviceIdentitySettings
import com.example.tviptv.net.DeviceIdentityStore
import com.example.tviptv.net.NetworkModule
import com.example.tviptv.provider.ContentProviderRepository
import com.example.tviptv.xtream.Category
import com.example.tviptv.xtream.EpgListing
import com.example.tviptv.xtream.EpisodeItem
import com.example.tviptv.xtream.SeriesInfoResponse
import com.example.tviptv.xtream.SeriesItem
import com.example.tviptv.xtream.StreamItem
import java.io.IOException
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Stalker/Ministra portal provider. Speaks the portal's load.php/portal.php protocol as a MAG set-top
 * box: a handshake gives a bearer token, get_profile authorises the MAC, and the genre, category and
 * ordered-list calls fill the catalog. Play commands ("cmd") seen in the lists are kept in
 * StalkerCommandStore, so a stream id can later be turned into a URL with create_link. The session
 * (token, cookies, referer) goes to StalkerSessionStore for the playback interceptors.
 *
 * accountId scopes the stored commands and session; "login_check" and "compatibility_test" are
 * never persisted by the session store.
 */
class StalkerRepository(
    context: Context,
    private val portalUrl: String,
    private val macAddress: String,
    private val accountId: String,
    identity: DeviceIdentitySettings? = null,
    private val allowInsecureHttp: Boolean = true,
) : ContentProviderRepository {

    /**
     * Only the application context is kept, and it is the one passed to every store and to the
     * HTTP client.
     */
    private val appContext = context.applicationContext
    /**
     * An identity passed in wins; otherwise it is loaded for this account and portal. It shapes
     * the HTTP client, the request headers and the preset id in diagnosticSummary.
     */
    private val settings: DeviceIdentitySettings =
        identity ?: DeviceIdentityStore.loadForAccount(appContext, accountId, portalUrl)
    /**
     * Built on the first request, so constructing the repository sets up no networking.
     */
    private val client: OkHttpClient by lazy { NetworkModule.stalkerOkHttp(appContext, settings) }
    /**
     * Serial number and device ids for get_profile, loaded once per repository and keyed by portal
     * and MAC.
     */
    private val clientIdentity by lazy { StalkerClientIdentityStore.load(appContext, portalUrl, macAddress) }
    /**
     * Written by the live, VOD and episode converters and read by the playback methods, all under
     * this accountId.
     */
    private val commands by lazy { StalkerCommandStore(appContext, accountId) }

    /**
     * Makes concurrent callers wait for a single handshake. Individual requests run outside this
     * lock.
     */
    private val sessionLock = Mutex()

    /**
     * Null until an endpoint candidate passes handshake and profile, and set back to null when
     * every candidate fails. It is volatile because request and referer read it outside the lock.
     */
    @Volatile private var endpoint: HttpUrl? = null
    /**
     * Blank means there is no session. While it is blank, request sends no Authorization header
     * and never reports an expired session.
     */
    @Volatile private var token: String = ""
    /**
     * Set only by profile() and read only by diagnosticSummary.
     */
    @Volatile private var profileName: String = ""
    /**
     * Insertion order keeps mac, stb_lang and timezone at the front of the Cookie header. Every
     * read and write synchronizes on this map.
     */
    private val cookies = LinkedHashMap<String, String>()

    /**
     * forceNew skips the cached session, so validation always performs a fresh handshake and
     * profile against the portal.
     */
    override suspend fun validate(): Boolean = withContext(Dispatchers.IO) {
        // A rejected MAC or an unreachable portal throws with the reason; callers show its message.
        ensureSession(forceNew = true)
        // Only success reaches this line; every failure leaves as an exception.
        true
    }

    /** The load.php/portal.php endpoint that answered the handshake, or the typed URL before that. */
    fun resolvedPortalUrl(): String = endpoint?.toString() ?: portalUrl

    /** A short, MAC-free description of the session for compatibility messages. */
    fun diagnosticSummary(): String {
        // Only host, path, profile and preset are shown, so the MAC never appears. An unparsable
        // URL is shown as typed.
        val host = (endpoint ?: portalUrl.toHttpUrlOrNull())?.let { "${it.host}${it.encodedPath}" } ?: portalUrl
        // A blank profile name, including before any session exists, is shown as "-".
        val profile = profileName.ifBlank { "-" }
        return "$profile @ $host (${settings.presetId})"
    }

    // ---- categories ----

    override suspend fun liveCategories(): List<Category> = categories("itv", "get_genres")

    /**
     * Live categories come from get_genres; VOD and series use get_categories.
     */
    override suspend fun vodCategories(): List<Category> = categories("vod", "get_categories")

    override suspend fun seriesCategories(): List<Category> = categories("series", "get_categories")

    /**
     * Only an array answer counts; an object, a null or any other value gives an empty list.
     */
    private suspend fun categories(type: String, action: String): List<Category> = withContext(Dispatchers.IO) {
        val rows = call(type, action) as? JSONArray ?: return@withContext emptyList()
        buildList {
            for (index in 0 until rows.length()) {
                val row = rows.optJSONObject(index) ?: continue
                // Rows without an id are skipped. The display name falls back from title to name
                // to the id itself.
                val id = row.text("id") ?: continue
                // "*" is the portal's own "All" entry; every real category is listed separately.
                if (id == "*") continue
                add(Category(categoryId = id, categoryName = row.text("title") ?: row.text("name") ?: id))
            }
        }
    }

    // ---- live ----

    override suspend fun liveStreams(categoryId: String): List<StreamItem> = withContext(Dispatchers.IO) {
        val out = ArrayList<StreamItem>()
        // Channels are selected by genre and sorted by channel number. Each page is converted as
        // it arrives, so commands are stored page by page.
        pagedRows("itv", "get_ordered_list", mapOf("genre" to categoryId, "fav" to "0", "sortby" to "number")) { rows ->
            out += channelItems(rows, categoryId)
        }
        out
    }

    /**
     * Uses one unpaged call. The answer may be an object with a data array or a bare array, and
     * anything else yields no channels.
     */
    override suspend fun liveStreamsAll(): List<StreamItem> = withContext(Dispatchers.IO) {
        val js = call("itv", "get_all_channels")
        val rows = (js as? JSONObject)?.optJSONArray("data") ?: js as? JSONArray ?: JSONArray()
        channelItems(rows, null)
    }

    /**
     * Turns channel rows into stream items and records their play commands under the live kind.
     */
    private fun channelItems(rows: JSONArray, categoryId: String?): List<StreamItem> {
        val items = ArrayList<StreamItem>(rows.length())
        val found = ArrayList<Triple<String, Long, String>>(rows.length())
        for (index in 0 until rows.length()) {
            val row = rows.optJSONObject(index) ?: continue
            // The id must parse to a positive Long; other rows are dropped, and no command is
            // recorded for them.
            val id = row.text("id")?.toLongOrNull()?.takeIf { it > 0 } ?: continue
            // A row without cmd is still listed, but liveUrl will return null for it.
            row.text("cmd")?.let { found += Triple(KIND_LIVE, id, it) }
            items += StreamItem(
                name = row.text("name"),
                streamId = id,
                epgChannelId = row.text("xmltv_id"),
                categoryId = row.text("tv_genre_id") ?: categoryId,
                streamType = "live",
                streamIcon = row.text("logo")?.let(::absoluteUrl),
            )
        }
        // One store write per page instead of one per row.
        commands.putAll(found)
        return items
    }

    // ---- VOD and series ----

    override suspend fun vodStreams(categoryId: String): List<StreamItem> = withContext(Dispatchers.IO) {
        val out = ArrayList<StreamItem>()
        // The positional (batchSize, categoryId) order calls the extension beside this class, as
        // noted at the override below.
        forEachVodBatch(PAGE_BATCH, categoryId) { batch -> out += batch }
        out
    }

    override suspend fun vodStreamsAll(): List<StreamItem> = withContext(Dispatchers.IO) {
        val out = ArrayList<StreamItem>()
        // The "*" category means every category, newest first.
        pagedMovieBatches("vod", "get_ordered_list", mapOf("category" to "*", "sortby" to "added"), PAGE_BATCH) { batch ->
            out += batch
        }
        out
    }

    override suspend fun forEachVodBatch(
        categoryId: String,
        batchSize: Int,
        onBatch: suspend (List<StreamItem>) -> Unit,
    ): Int = withContext(Dispatchers.IO) {
        // Positional (batchSize, categoryId) selects the endpoint-fallback extension beside this class.
        forEachVodBatch(batchSize, categoryId, onBatch)
    }

    /**
     * Collects the series batches from the extension into one list.
     */
    override suspend fun series(categoryId: String): List<SeriesItem> = withContext(Dispatchers.IO) {
        val out = ArrayList<SeriesItem>()
        // Same positional call order as the VOD path, selecting the extension.
        forEachSeriesBatch(PAGE_BATCH, categoryId) { batch -> out += batch }
        out
    }

    override suspend fun seriesAll(): List<SeriesItem> = withContext(Dispatchers.IO) {
        val out = ArrayList<SeriesItem>()
        // All series across categories, sorted by date added.
        pagedSeriesBatches("series", "get_ordered_list", mapOf("category" to "*", "sortby" to "added"), PAGE_BATCH) { batch ->
            out += batch
        }
        out
    }

    override suspend fun forEachSeriesBatch(
        categoryId: String,
        batchSize: Int,
        onBatch: suspend (List<SeriesItem>) -> Unit,
    ): Int = withContext(Dispatchers.IO) {
        // The positional order again selects the extension rather than recursing into this
        // override.
        forEachSeriesBatch(batchSize, categoryId, onBatch)
    }

    /** The parameters of a category's ordered list; the extensions retry with plain "category". */
    internal fun categoryParams(categoryId: String): Map<String, String> =
        mapOf("category" to categoryId, "genre" to "*", "sortby" to "added", "fav" to "0")

    /**
     * Walks every page of an ordered VOD list and hands the movies on in batches of [batchSize].
     * Returns the number of items delivered.
     */
    internal suspend fun pagedMovieBatches(
        type: String,
        action: String,
        params: Map<String, String>,
        batchSize: Int,
        onBatch: suspend (List<StreamItem>) -> Unit,
    ): Int = batched(type, action, params, batchSize, onBatch) { rows -> movieItems(rows, params["category"]) }

    /** As [pagedMovieBatches], for series listed by the series or VOD module. */
    internal suspend fun pagedSeriesBatches(
        type: String,
        action: String,
        params: Map<String, String>,
        batchSize: Int,
        onBatch: suspend (List<SeriesItem>) -> Unit,
    ): Int = batched(type, action, params, batchSize, onBatch) { rows -> seriesItems(rows, params["category"]) }

    /**
     * Buffers converted items across pages and flushes whenever batchSize is reached, then flushes
     * the remainder. Example: batchSize 200 and pages of 150, 150 and 100 items. Page 2 flushes
     * 200 and keeps 100, page 3 flushes another 200, and 400 is returned.
     */
    private suspend fun <T> batched(
        type: String,
        action: String,
        params: Map<String, String>,
        batchSize: Int,
        onBatch: suspend (List<T>) -> Unit,
        convert: (JSONArray) -> List<T>,
    ): Int {
        // A size of zero or less could never fill a batch, so it throws IllegalArgumentException.
        require(batchSize > 0) { "batchSize must be positive" }
        var delivered = 0
        // After each flush a new list is made instead of clearing this one, because onBatch
        // receives the list object itself.
        var buffer = ArrayList<T>(batchSize)
        pagedRows(type, action, params) { rows ->
            for (item in convert(rows)) {
                buffer.add(item)
                if (buffer.size >= batchSize) {
                    onBatch(buffer)
                    delivered += buffer.size
                    buffer = ArrayList(batchSize)
                }
            }
        }
        // Leftover items form a smaller last batch. If nothing was converted, onBatch is never
        // called and 0 is returned.
        if (buffer.isNotEmpty()) {
            onBatch(buffer)
            delivered += buffer.size
        }
        return delivered
    }

    /**
     * Turns movie rows into stream items, storing each cmd under the VOD kind.
     */
    private fun movieItems(rows: JSONArray, categoryId: String?): List<StreamItem> {
        val items = ArrayList<StreamItem>(rows.length())
        val found = ArrayList<Triple<String, Long, String>>(rows.length())
        for (index in 0 until rows.length()) {
            val row = rows.optJSONObject(index) ?: continue
            val id = row.text("id")?.toLongOrNull()?.takeIf { it > 0 } ?: continue
            val cmd = row.text("cmd")
            // The same cmd also yields the container extension below.
            cmd?.let { found += Triple(KIND_VOD, id, it) }
            items += StreamItem(
                name = row.text("name"),
                streamId = id,
                categoryId = row.text("category_id") ?: categoryId?.takeIf { it != "*" },
                streamType = "movie",
                containerExtension = cmd?.let(::extensionOf),
                streamIcon = row.text("screenshot_uri")?.let(::absoluteUrl),
                tmdb = row.text("tmdb_id"),
                added = row.text("added"),
                rating = row.text("rating_imdb") ?: row.text("rating_kinopoisk"),
            )
        }
        commands.putAll(found)
        return items
    }

    /**
     * Series rows record no commands; episode commands are stored only by seriesInfo.
     */
    private fun seriesItems(rows: JSONArray, categoryId: String?): List<SeriesItem> {
        val items = ArrayList<SeriesItem>(rows.length())
        for (index in 0 until rows.length()) {
            val row = rows.optJSONObject(index) ?: continue
            val id = row.text("id")?.toLongOrNull()?.takeIf { it > 0 } ?: continue
            items += SeriesItem(
                name = row.text("name"),
                seriesId = id,
                categoryId = row.text("category_id") ?: categoryId?.takeIf { it != "*" },
                cover = row.text("screenshot_uri")?.let(::absoluteUrl),
            )
        }
        return items
    }

    /**
     * Seasons come from the ordered list of the series (movie_id); each season row names its
     * episode numbers in "series" and carries the cmd that create_link plays with that number.
     * Episodes get a stable synthetic id, under which the season cmd and number are stored.
     */
    override suspend fun seriesInfo(seriesId: Long): SeriesInfoResponse = withContext(Dispatchers.IO) {
        // With season_id and episode_id set to 0, the ordered list returns the seasons of the
        // series.
        val params = mapOf("movie_id" to seriesId.toString(), "season_id" to "0", "episode_id" to "0")
        var lastError: Throwable? = null
        // The series module is tried first, then VOD. The first module that yields any season rows
        // decides the result.
        for (type in listOf("series", "vod")) {
            val seasons = ArrayList<JSONObject>()
            try {
                pagedRows(type, "get_ordered_list", params) { rows ->
                    for (index in 0 until rows.length()) rows.optJSONObject(index)?.let(seasons::add)
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so it is not treated as one module failing.
                throw error
            } catch (error: Throwable) {
                // The error is remembered but thrown only if no module yields seasons.
                lastError = error
                continue
            }
            // An empty answer moves on to the next module without recording an error.
            if (seasons.isEmpty()) continue
            // Keyed by the season number as text. Insertion order follows the portal's season
            // order.
            val episodes = LinkedHashMap<String, MutableList<EpisodeItem>>()
            val found = ArrayList<Triple<String, Long, String>>()
            seasons.forEachIndexed { position, season ->
                val seasonId = season.text("id") ?: "$seriesId:${position + 1}"
                // Chosen through seasonNumber's fallback chain, which is explained at that
                // function.
                val seasonNumber = seasonNumber(season, position)
                // A season without cmd is skipped before getOrPut, so it adds no map entry.
                val cmd = season.text("cmd") ?: return@forEachIndexed
                val numbers = season.optJSONArray("series")
                // Two season rows with the same number share one episode list.
                val list = episodes.getOrPut(seasonNumber.toString()) { ArrayList() }
                for (index in 0 until (numbers?.length() ?: 0)) {
                    // Entries that are not integers after trimming are skipped.
                    val episode = numbers?.optString(index)?.trim()?.toIntOrNull() ?: continue
                    // The synthetic id the episode is played and stored under.
                    val episodeId = episodeId(seriesId, seasonId, episode)
                    // Stores a small JSON object holding the season cmd and the episode number;
                    // seriesEpisodeUrl parses it back.
                    found += Triple(KIND_EPISODE, episodeId, JSONObject().put("cmd", cmd).put("series", episode).toString())
                    list += EpisodeItem(
                        title = "${season.text("name") ?: "S$seasonNumber"} E$episode",
                        season = seasonNumber,
                        episodeNum = episode,
                        streamId = episodeId,
                        containerExtension = extensionOf(cmd),
                    )
                }
            }
            // All episode commands of the series are stored in one write.
            commands.putAll(found)
            // Seasons whose rows produced no episodes are dropped from the answer.
            return@withContext SeriesInfoResponse(episodes = episodes.filterValues { it.isNotEmpty() })
        }
        // Reached when both modules failed or came back empty. It throws the last failure if there
        // was one, and otherwise returns no episodes.
        lastError?.let { throw it }
        SeriesInfoResponse(episodes = emptyMap())
    }

    // ---- playback ----

    override suspend fun liveUrl(streamId: Long): String? = withContext(Dispatchers.IO) {
        // Null when no listing call has stored a command for this channel id.
        val cmd = commands.get(KIND_LIVE, streamId) ?: return@withContext null
        createLink("itv", cmd, emptyMap())
    }

    /**
     * extHint plays no part; the URL comes only from the stored command.
     */
    override suspend fun movieUrl(streamId: Long, extHint: String?): String? = withContext(Dispatchers.IO) {
        val cmd = commands.get(KIND_VOD, streamId) ?: return@withContext null
        createLink("vod", cmd, emptyMap())
    }

    override suspend fun seriesEpisodeUrl(streamId: Long): String? = withContext(Dispatchers.IO) {
        // Episode entries are the JSON objects written by seriesInfo.
        val stored = commands.get(KIND_EPISODE, streamId) ?: return@withContext null
        // A stored value that is not valid JSON gives null instead of an error.
        val entry = runCatching { JSONObject(stored) }.getOrNull() ?: return@withContext null
        val cmd = entry.text("cmd") ?: return@withContext null
        // The episode number goes along as "series". optInt gives 0 when it is missing.
        createLink("vod", cmd, mapOf("series" to entry.optInt("series").toString()))
    }

    /**
     * Archive URL of a past programme on a channel. Variant 0 asks the portal's tv_archive module
     * for the programme found in the channel's EPG; 1 and 2 derive a timeshift URL from the live
     * link (utc/lutc query, then Flussonic-style path). Any other variant has no URL.
     */
    suspend fun catchupUrl(streamId: Long, startMs: Long, endMs: Long, variant: Int): String =
        withContext(Dispatchers.IO) {
            // Example: start 3_600_000 ms and end 5_400_000 ms give startSec 3600 and durationSec
            // 1800. Spans shorter than 60 s, including negative ones, become 60.
            val startSec = startMs / 1000L
            val durationSec = ((endMs - startMs) / 1000L).coerceAtLeast(60L)
            when (variant) {
                0 -> {
                    // Searches the channel's EPG for the programme covering the start time.
                    val programId = archiveProgramId(streamId, startMs)
                        ?: throw IOException("Stalker portal has no archived programme at this time")
                    // The archive cmd uses the auto player hint, which createLink strips again.
                    createLink("tv_archive", "auto /media/$programId.mpg", emptyMap())
                        ?: throw IOException("Stalker portal returned no archive link")
                }
                1, 2 -> {
                    // Needs a live command stored by an earlier channel listing.
                    val live = liveUrl(streamId) ?: throw IOException("Stalker channel has no play command")
                    // A link that OkHttp cannot parse, such as rtmp, is rejected here.
                    val url = live.toHttpUrlOrNull() ?: throw IOException("Stalker live link is not a URL")
                    // Variant 1 sets utc to the start and lutc to the current time, both in
                    // seconds, replacing existing values.
                    if (variant == 1) {
                        url.newBuilder()
                            .setQueryParameter("utc", startSec.toString())
                            .setQueryParameter("lutc", (System.currentTimeMillis() / 1000L).toString())
                            .build()
                            .toString()
                    } else {
                        // Only the last path segment decides the form. For example, a live path
                        // ending in index.m3u8 with start 3600 and duration 1800 becomes
                        // index-3600-1800.m3u8, and any other segment becomes
                        // archive-3600-1800.ts.
                        val last = url.pathSegments.lastOrNull().orEmpty()
                        val file = if (last.endsWith(".m3u8")) {
                            "index-$startSec-$durationSec.m3u8"
                        } else {
                            "archive-$startSec-$durationSec.ts"
                        }
                        // setPathSegment replaces the last segment and keeps the rest of the path
                        // and the query.
                        url.newBuilder()
                            .setPathSegment(url.pathSize - 1, file)
                            .build()
                            .toString()
                    }
                }
                else -> throw IOException("No Stalker catch-up variant $variant")
            }
        }

    private suspend fun archiveProgramId(streamId: Long, startMs: Long): String? {
        // The date is formatted in the device's default time zone.
        val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(startMs))
        var found: String? = null
        pagedRows("epg", "get_simple_data_table", mapOf("ch_id" to streamId.toString(), "date" to date)) { rows ->
            if (found != null) return@pagedRows
            for (index in 0 until rows.length()) {
                val row = rows.optJSONObject(index) ?: continue
                // Portal timestamps are seconds; a missing value reads as 0.
                val start = row.optLong("start_timestamp") * 1000L
                val stop = row.optLong("stop_timestamp") * 1000L
                // The programme that covers the start time; a minute of slack absorbs rounding.
                if (start - 60_000L <= startMs && startMs < stop) {
                    // A covering row without an id leaves found null, so later pages are still
                    // searched.
                    found = row.text("id")
                    break
                }
            }
        }
        return found
    }

    /**
     * Sends the fixed flags with cmd; extra entries are added last and replace any key they share.
     */
    private suspend fun createLink(type: String, cmd: String, extra: Map<String, String>): String? {
        val js = call(type, "create_link", mapOf("cmd" to cmd, "forced_storage" to "0", "disable_ad" to "0", "download" to "0") + extra)
        // The linked URL sits in the answer's cmd. When it is absent, the stored cmd itself is
        // tried.
        val linked = (js as? JSONObject)?.text("cmd")
        // Portals prefix the URL with the player hint ("ffmpeg ", "auto "); a direct cmd is used as is.
        return stripPlayer(linked ?: cmd).takeIf { it.startsWith("http://", true) || it.startsWith("https://", true) || it.startsWith("rtmp", true) }
    }

    // ---- EPG ----

    override suspend fun shortEpg(streamId: Long, limit: Int): List<EpgListing> = withContext(Dispatchers.IO) {
        // size is only a request; take(limit) below caps the result even if the portal sends more.
        val js = call("itv", "get_short_epg", mapOf("ch_id" to streamId.toString(), "size" to limit.toString()))
        // The answer may be a bare array or an object with data; anything else gives an empty
        // list.
        val rows = js as? JSONArray ?: (js as? JSONObject)?.optJSONArray("data") ?: return@withContext emptyList()
        buildList {
            for (index in 0 until rows.length()) {
                val row = rows.optJSONObject(index) ?: continue
                add(
                    EpgListing(
                        title = row.text("name"),
                        description = row.text("descr"),
                        start = row.text("time"),
                        end = row.text("time_to"),
                        startTimestamp = row.optLong("start_timestamp").takeIf { it > 0 },
                        stopTimestamp = row.optLong("stop_timestamp").takeIf { it > 0 },
                    )
                )
            }
        }.take(limit)
    }

    // ---- protocol ----

    /**
     * Calls every page of a list action (p = 1, 2, ...) until the portal's total_items is reached
     * or a page comes back empty.
     */
    private suspend fun pagedRows(
        type: String,
        action: String,
        params: Map<String, String>,
        onPage: suspend (JSONArray) -> Unit,
    ) {
        // Pages are numbered from 1.
        var page = 1
        var seen = 0
        // MAX_PAGES bounds the loop even when total_items is never reached.
        while (page <= MAX_PAGES) {
            val js = call(type, action, params + ("p" to page.toString()))
            val rows: JSONArray
            val total: Int
            when (js) {
                is JSONObject -> {
                    rows = js.optJSONArray("data") ?: JSONArray()
                    // Without total_items, the page's own length is the total, so the loop ends
                    // after this page.
                    total = js.optInt("total_items", rows.length())
                }
                is JSONArray -> {
                    // An unpaged answer holds everything at once.
                    onPage(js)
                    // A bare array is passed on once and paging stops there.
                    return
                }
                else -> return
            }
            // An empty page ends paging, as does an answer that is neither an object nor an array.
            if (rows.length() == 0) return
            onPage(rows)
            seen += rows.length()
            // Example: total_items 250 with pages of 100 gives seen = 100, 200, 300, so paging
            // stops after page 3.
            if (seen >= total) return
            page++
        }
    }

    /**
     * One portal request; returns the "js" member of the answer. An expired session is renewed
     * once before the error is passed on.
     */
    private suspend fun call(type: String, action: String, params: Map<String, String> = emptyMap()): Any? =
        withContext(Dispatchers.IO) {
            // Returns at once when a session already exists.
            ensureSession(forceNew = false)
            try {
                request(type, action, params)
            } catch (error: SessionExpiredException) {
                // Only an expired session causes one renewal and one retry. A second failure, or
                // any other error, goes to the caller.
                ensureSession(forceNew = true)
                request(type, action, params)
            }
        }

    private suspend fun ensureSession(forceNew: Boolean) {
        sessionLock.withLock {
            // Checked under the lock, so callers that waited here reuse the session the first one
            // built.
            if (!forceNew && token.isNotBlank() && endpoint != null) return
            var lastError: Throwable? = null
            // Candidates are tried in order, and the first that passes both handshake and profile
            // wins.
            for (candidate in endpointCandidates()) {
                try {
                    // Set before handshake because request reads the endpoint.
                    endpoint = candidate
                    handshake()
                    profile()
                    // The session is persisted only after the profile has been accepted.
                    StalkerSessionStore.save(appContext, accountId, token, cookieList(), referer())
                    return
                } catch (error: CancellationException) {
                    throw error
                } catch (error: AccountRejectedException) {
                    // The portal answered; another endpoint would only reject the MAC again.
                    throw error
                } catch (error: Throwable) {
                    // Only the last failure's message reaches the caller.
                    lastError = error
                }
            }
            // Clearing both forces the next call to start over with every candidate.
            endpoint = null
            token = ""
            // Carries the last candidate's message, or a generic one if there were no candidates.
            throw IOException(lastError?.message ?: "Stalker portal did not answer the handshake", lastError)
        }
    }

    private fun handshake() {
        // Clearing the token first means the handshake request carries no bearer header, and a 401
        // or 403 there is a plain IOException.
        token = ""
        synchronized(cookies) {
            cookies.clear()
            // Each handshake starts from a fresh cookie jar; portal cookies from earlier sessions
            // are dropped.
            cookies["mac"] = macAddress
            cookies["stb_lang"] = "en"
            cookies["timezone"] = TimeZone.getDefault().id
        }
        // The handshake is sent with an empty token and prehash 0.
        val js = request("stb", "handshake", mapOf("token" to "", "prehash" to "0")) as? JSONObject
        // A missing token makes this candidate fail, and the loop moves on to the next endpoint.
        token = js?.text("token") ?: throw IOException("Stalker handshake returned no token")
    }

    private fun profile() {
        // The first profile request triggers the lazy identity load.
        val identity = clientIdentity
        val js = request(
            "stb",
            "get_profile",
            mapOf(
                "hd" to "1",
                "ver" to "ImageDescription: 0.2.18-r23-250; ImageDate: Wed Aug 29 10:49:53 EEST 2018; " +
                    "PORTAL version: 5.6.1; API Version: JS API version: 343; STB API version: 146; Player Engine version: 0x58c",
                "num_banks" to "2",
                "sn" to identity.serialNumber,
                "stb_type" to "MAG250",
                "image_version" to "218",
                "video_out" to "hdmi",
                "device_id" to identity.deviceId,
                "device_id2" to identity.deviceId2,
                "signature" to sha256(identity.deviceId + macAddress).uppercase(Locale.ROOT),
                "auth_second_step" to "1",
                "hw_version" to "1.7-BD-00",
                "not_valid_token" to "0",
                "api_signature" to "262",
            ),
        )
        // Rejection needs a non-object answer, a non-blank block_msg, or an id that is missing or
        // "0".
        val profile = js as? JSONObject
        val blocked = profile?.text("block_msg")
        val id = profile?.text("id")
        if (profile == null || !blocked.isNullOrBlank() || id.isNullOrBlank() || id == "0") {
            // This exception type ends the endpoint loop in ensureSession at once.
            throw AccountRejectedException(
                "Stalker portal rejected this MAC address (MAC/account rejected)" +
                    (blocked?.takeIf { it.isNotBlank() }?.let { ": $it" } ?: "")
            )
        }
        // The profile name falls back from name to login to the id.
        profileName = profile.text("name") ?: profile.text("login") ?: id
    }

    private fun request(type: String, action: String, params: Map<String, String>): Any? {
        // Only valid once ensureSession has set an endpoint.
        val base = endpoint ?: throw IOException("Stalker portal is not connected")
        // Caller parameters follow type and action, and JsHttpRequest is always last.
        val url = base.newBuilder()
            .addQueryParameter("type", type)
            .addQueryParameter("action", action)
            .apply { params.forEach { (name, value) -> addQueryParameter(name, value) } }
            .addQueryParameter("JsHttpRequest", "1-xml")
            .build()
        val builder = Request.Builder().url(url).get()
        // Device identity headers are set first, so the header() calls below replace any of the
        // same name.
        DeviceIdentityStore.headersForRequest(appContext, portalUrl, url.toString(), settings, false, true)
            .forEach { (name, value) -> builder.header(name, value) }
        // The set-top box model header goes with every request.
        builder.header("X-User-Agent", "Model: MAG250; Link: Ethernet")
        // The referer is derived from the current endpoint, as described at referer().
        builder.header("Referer", referer())
        // The Cookie header is built from a snapshot of the jar.
        builder.header("Cookie", cookieList().joinToString("; "))
        // The bearer header is sent only while a token exists.
        if (token.isNotBlank()) builder.header("Authorization", "Bearer $token")
        client.newCall(builder.build()).execute().use { response ->
            response.headers("Set-Cookie").forEach { header ->
                val pair = header.substringBefore(';')
                // Headers without '=' yield an empty name and are ignored.
                val name = pair.substringBefore('=', "").trim()
                // The server cannot replace the mac cookie this client set.
                if (name.isNotEmpty() && !name.equals("mac", ignoreCase = true)) {
                    // Cookies are updated under the map lock because other coroutines may be
                    // building requests at the same time.
                    synchronized(cookies) { cookies[name] = pair.substringAfter('=').trim() }
                }
            }
            // With a token and outside the handshake, 401 or 403 means an expired session, and
            // call() retries after renewing. Otherwise it is a plain failure.
            if (response.code == 401 || response.code == 403) {
                if (token.isNotBlank() && action != "handshake") throw SessionExpiredException("HTTP ${response.code}")
                throw IOException("HTTP ${response.code}")
            }
            // Any other non-2xx status is a plain IOException.
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            // The whole body is read into memory and trimmed.
            val text = response.body?.string().orEmpty().trim()
            // Some portals signal expiry with a text body instead of a status code.
            if (text.startsWith("Authorization failed", ignoreCase = true)) {
                throw SessionExpiredException("Stalker session expired")
            }
            // An empty body counts as no data rather than an error.
            if (text.isEmpty()) return null
            // A body that is not JSON, or whose root is not an object, is an error naming the type
            // and action.
            val root = runCatching { JSONTokener(text).nextValue() }.getOrNull() as? JSONObject
                ?: throw IOException("Stalker portal returned no JSON for $type/$action")
            // A JSON null js, or a missing one, both give null.
            return if (root.isNull("js")) null else root.opt("js")
        }
    }

    /**
     * load.php or portal.php as typed, else the usual places under the portal root (a trailing /c
     * is the web client's folder, not part of the API path).
     */
    private fun endpointCandidates(): List<HttpUrl> {
        // Whitespace around the typed URL is ignored.
        val typed = portalUrl.trim().toHttpUrlOrNull() ?: throw IOException("Invalid Stalker portal URL")
        // Plain HTTP is refused only when the constructor disallows it.
        if (!allowInsecureHttp && !typed.isHttps) throw IOException("Stalker portal uses HTTP, which is not allowed")
        // A typed .php path is the single candidate, with its query removed.
        if (typed.encodedPath.endsWith(".php")) return listOf(typed.newBuilder().query(null).build())
        // Blank segments from double or trailing slashes are dropped.
        val segments = typed.pathSegments.filter { it.isNotBlank() }.toMutableList()
        // Example: /stalker_portal/c/ leaves [stalker_portal], giving /stalker_portal/portal.php,
        // /stalker_portal/server/load.php and /stalker_portal/stalker_portal/server/load.php.
        if (segments.lastOrNull().equals("c", ignoreCase = true)) segments.removeAt(segments.size - 1)
        // The root keeps scheme, host and port, and drops query and fragment.
        val root = typed.newBuilder().query(null).fragment(null).encodedPath("/").apply {
            segments.forEach { addPathSegment(it) }
        }.build()
        // Appends path segments to the root without touching the query.
        fun under(vararg path: String) = root.newBuilder().apply { path.forEach { addPathSegment(it) } }.build()
        // distinct drops any candidate URL that repeats an earlier one.
        return listOf(
            under("portal.php"),
            under("server", "load.php"),
            under("stalker_portal", "server", "load.php"),
        ).distinct()
    }

    /** The web client folder (…/c/) beside the API endpoint, which portals expect as referer. */
    private fun referer(): String {
        // Before a session exists, the typed URL is used as referer.
        val base = endpoint ?: return portalUrl
        val path = base.encodedPath
        val root = when {
            // Example: /stalker_portal/server/load.php gives /stalker_portal/, then
            // /stalker_portal/c/. A path of /portal.php falls to the other branch, giving / and
            // then /c/.
            path.endsWith("/server/load.php") -> path.removeSuffix("server/load.php")
            else -> path.substringBeforeLast('/') + "/"
        }
        // The query is removed and the path replaced, so the referer never carries request
        // parameters.
        return base.newBuilder().query(null).encodedPath(root + "c/").build().toString()
    }

    /**
     * Takes a snapshot under the lock so a request never iterates the live map.
     */
    private fun cookieList(): List<String> = synchronized(cookies) { cookies.map { (name, value) -> "$name=$value" } }

    /**
     * Absolute http and https values are returned as they are.
     */
    private fun absoluteUrl(value: String): String {
        if (value.startsWith("http://", true) || value.startsWith("https://", true)) return value
        // Relative paths resolve against the endpoint, or against the typed URL before a session
        // exists. If neither parses, the value is returned unchanged.
        val base = endpoint ?: portalUrl.toHttpUrlOrNull() ?: return value
        // A value that cannot be resolved is also returned as given.
        return base.resolve(value)?.toString() ?: value
    }

    /**
     * Example: a row without season_number but with id 12:3 gives 3. A name of Season 2 gives 2.
     * When none of these parses, the row's position plus one is used.
     */
    private fun seasonNumber(season: JSONObject, position: Int): Int =
        season.text("season_number")?.toIntOrNull()
            ?: season.text("id")?.substringAfterLast(':', "")?.toIntOrNull()
            ?: season.text("name")?.let { Regex("\\d+").find(it)?.value?.toIntOrNull() }
            ?: (position + 1)

    /**
     * Thrown by request(); call() answers it with one renewal and retry.
     */
    private class SessionExpiredException(message: String) : IOException(message)

    /**
     * Keeps ensureSession from trying other endpoints after the portal has refused the MAC.
     */
    private class AccountRejectedException(message: String) : IOException(message)

    private companion object {
        // The kind strings key the command store together with the stream id.
        const val KIND_LIVE = "live"
        const val KIND_VOD = "vod"
        const val KIND_EPISODE = "episode"
        // Batch size used by the methods that collect whole lists.
        const val PAGE_BATCH = 200
        /** Stops a portal whose total_items never matches from being paged forever. */
        const val MAX_PAGES = 500

        // A JSON null, an empty or blank value and the literal text null all read as absent.
        // Numbers come back as their text.
        fun JSONObject.text(name: String): String? =
            if (isNull(name)) null else optString(name).trim().takeIf { it.isNotEmpty() && it != "null" }

        // Drops a leading player word such as ffmpeg. A first token containing :// is a URL and is
        // kept.
        fun stripPlayer(cmd: String): String {
            val trimmed = cmd.trim()
            val space = trimmed.indexOf(' ')
            // A cmd with no space, or one starting with a space-free URL, is returned trimmed but
            // otherwise unchanged.
            return if (space > 0 && !trimmed.substring(0, space).contains("://")) trimmed.substring(space + 1).trim() else trimmed
        }

        // Example: ffmpeg followed by a URL ending /movie.mkv?t=1 gives mkv. A last segment with
        // no dot, or an extension outside 2 to 4 letters or digits, gives null.
        fun extensionOf(cmd: String): String? =
            stripPlayer(cmd).substringBefore('?').substringAfterLast('/').substringAfterLast('.', "")
                .lowercase(Locale.ROOT).takeIf { it.length in 2..4 && it.all(Char::isLetterOrDigit) }

        /** A positive id below 2^53 from the series, season and episode, stable across runs. */
        fun episodeId(seriesId: Long, seasonId: String, episode: Int): Long {
            // NUL separators keep, for example, series 1 with season 23 apart from series 12 with
            // season 3.
            val digest = MessageDigest.getInstance("SHA-256").digest("$seriesId\u0000$seasonId\u0000$episode".toByteArray(Charsets.UTF_8))
            var value = 0L
            // The first 7 digest bytes are read big-endian into 56 bits.
            for (index in 0 until 7) value = (value shl 8) or (digest[index].toLong() and 0xff)
            // Masking keeps the low 53 bits, and a result of 0 becomes 1, so the id is always
            // positive.
            return (value and 0x1F_FFFF_FFFF_FFFFL).coerceAtLeast(1L)
        }

        // Returns lowercase hex; profile() uppercases it for the signature.
        fun sha256(value: String): String =
            MessageDigest.getInstance("SHA-256")
                .digest(value.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
