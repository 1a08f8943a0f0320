/*
 * Resolves HLS playlists over HTTP with OkHttp, streams new media segments of a live or finished
 * playlist to a callback, and writes a local playlist for saved segments. mediaPlaylist follows
 * master playlists to the highest-bandwidth variant, and parseMedia turns the media playlist into
 * numbered segment refs. followLivePlaylist polls that playlist in a loop. It skips keys already
 * held in the caller's alreadySeen set and fetches new segments through fetchSegment and
 * fetchBytes. It returns at the end list and throws after repeated recoverable segment failures.
 * playlistText builds a separate playlist whose entries point at relative local segment paths.
 */
package com.example.tviptv.live

import java.io.IOException
import java.util.Locale
import kotlin.io.use
import kotlin.math.ceil
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

internal object HlsStreamTools {
    /**
     * Three fetches that all return master playlists make mediaPlaylist throw.
     */
    private const val MAX_MASTER_DEPTH = 3
    /**
     * 64 MiB, checked against the declared Content-Length and again against the bytes actually
     * read.
     */
    private const val MAX_SEGMENT_BYTES = 64L * 1024L * 1024L
    /**
     * Counts consecutive polls that deliver nothing while a segment failure is remembered; a poll
     * with no new segments also counts until some segment succeeds.
     */
    private const val MAX_FAILED_LIVE_EDGE_CYCLES = 2
    private const val LIVE_EDGE_BOOTSTRAP_SEGMENTS = 8
    /**
     * Statuses that trigger one retry using the playlist's query; 410 is skipped but never
     * retried.
     */
    private val QUERY_RETRY_HTTP_CODES = setOf(401, 403, 404)
    private val RECOVERABLE_SEGMENT_HTTP_CODES = setOf(401, 403, 404, 410)

    /**
     * Each pass resolves against the URL after redirects, so relative variant and segment URIs
     * match where the text really came from.
     */
    suspend fun mediaPlaylist(
        client: OkHttpClient,
        initialUrl: String,
        headers: Map<String, String>
    ): HlsMediaPlaylist {
        var url = initialUrl
        repeat(MAX_MASTER_DEPTH) {
            val response = fetchText(client, url, headers)
            val variant = response.text.lineSequence()
                .map { it.trim() }
                .any { it.startsWith("#EXT-X-STREAM-INF", ignoreCase = true) }
            if (!variant) return parseMedia(response.finalUrl, response.text)
            url = selectMasterVariant(response.finalUrl, response.text)
                ?: throw IOException("HLS master playlist contains no playable variant")
        }
        throw IOException("Too many nested HLS master playlists")
    }

    suspend fun followLivePlaylist(
        client: OkHttpClient,
        initialUrl: String,
        headers: Map<String, String>,
        alreadySeen: MutableSet<String> = mutableSetOf(),
        initialPlaylistText: String? = null,
        onSegment: suspend (HlsSegmentRef, ByteArray) -> Unit
    ) {
        var url = initialUrl
        var cachedPlaylistText = initialPlaylistText
        var failedCycles = 0
        var lastFailure: SegmentHttpException? = null
        // Ending the loop on cancellation returns normally, while ensureActive throws
        // CancellationException.
        while (currentCoroutineContext().isActive) {
            currentCoroutineContext().ensureActive()
            // Cached text is parsed against initialUrl on the first pass only, then cleared so
            // later polls fetch fresh text.
            val playlist = cachedPlaylistText?.let { text ->
                mediaPlaylistFromText(client, url, text, headers)
            } ?: mediaPlaylist(client, url, headers)
            cachedPlaylistText = null
            // These checks run on every poll, so a playlist that turns encrypted mid-stream throws
            // after earlier segments were already delivered.
            if (playlist.encrypted) throw IOException("Encrypted HLS recording is not supported")
            if (playlist.fragmentedMp4) throw IOException("Fragmented MP4 HLS recording is not supported")
            val liveEdge = playlist.segments
                .let { refs ->
                    // On the first poll of a live playlist, start near the live edge
                    // instead of downloading the whole backlog.
                    if (!playlist.endList && alreadySeen.isEmpty()) {
                        // Example: a live first poll listing 20 segments marks the oldest 12 as
                        // seen and downloads only the last 8; with a non-empty set, deduplication
                        // alone decides.
                        refs.dropLast(LIVE_EDGE_BOOTSTRAP_SEGMENTS).forEach { alreadySeen.add("${it.sequence}|${it.url}") }
                        refs.takeLast(LIVE_EDGE_BOOTSTRAP_SEGMENTS)
                    } else {
                        refs
                    }
                }
            var deliveredAny = false
            liveEdge.forEach { segment ->
                currentCoroutineContext().ensureActive()
                val key = "${segment.sequence}|${segment.url}"
                // The key is added before fetching, so a failed segment is never retried on a
                // later poll.
                if (alreadySeen.add(key)) {
                    val bytes = try {
                        fetchSegment(client, segment, headers)
                    } catch (http: SegmentHttpException) {
                        lastFailure = http
                        // A recoverable status skips just this segment; other statuses abort the
                        // whole follow.
                        if (http.code in RECOVERABLE_SEGMENT_HTTP_CODES) {
                            return@forEach
                        }
                        throw http
                    }
                    onSegment(segment, bytes)
                    deliveredAny = true
                }
            }
            // A finished playlist is read once and returns, so its failures are never counted.
            if (playlist.endList) return
            if (deliveredAny) {
                failedCycles = 0
                lastFailure = null
            } else if (lastFailure != null) {
                failedCycles += 1
                if (failedCycles >= MAX_FAILED_LIVE_EDGE_CYCLES) throw lastFailure!!
            }
            // Poll at half the target duration, clamped to 0.75-5 seconds.
            val delayMs = (playlist.targetDurationSeconds * 500).toLong().coerceIn(750L, 5_000L)
            delay(delayMs)
            // Later polls reuse the resolved media URL and skip the master lookup.
            url = playlist.sourceUrl
        }
    }

    /**
     * Relative URIs here resolve against the given url, since no redirect is known for cached
     * text.
     */
    private suspend fun mediaPlaylistFromText(
        client: OkHttpClient,
        url: String,
        text: String,
        headers: Map<String, String>
    ): HlsMediaPlaylist {
        // Already fetched text is parsed directly; a master playlist is followed over the network.
        val variant = text.lineSequence()
            .map { it.trim() }
            .any { it.startsWith("#EXT-X-STREAM-INF", ignoreCase = true) }
        if (!variant) return parseMedia(url, text)
        val nested = selectMasterVariant(url, text)
            ?: throw IOException("HLS master playlist contains no playable variant")
        return mediaPlaylist(client, nested, headers)
    }

    fun looksLikeHls(url: String): Boolean {
        // Dropping the query lets "live.m3u8?token=x" match.
        val path = url.substringBefore('?')
        return path.endsWith(".m3u8", ignoreCase = true)
    }

    fun playlistText(segments: List<LocalHlsSegment>, ended: Boolean = false): String {
        // Target is the longest duration rounded up, at least 1; durations 4.2 and 5.01 give 6,
        // and an empty list gives 6.
        val target = ceil(segments.maxOfOrNull { it.durationSeconds } ?: 6.0).toInt().coerceAtLeast(1)
        // The first segment's sequence becomes the media sequence, or 0 when the list is empty.
        val sequence = segments.firstOrNull()?.sequence ?: 0L
        return buildString {
            appendLine("#EXTM3U")
            appendLine("#EXT-X-VERSION:3")
            appendLine("#EXT-X-TARGETDURATION:$target")
            appendLine("#EXT-X-MEDIA-SEQUENCE:$sequence")
            segments.forEach { segment ->
                appendLine("#EXTINF:${String.format(Locale.US, "%.3f", segment.durationSeconds)},")
                // Relative path, resolved by the player against the URL this playlist is served
                // from.
                appendLine("segment/${segment.sequence}.ts")
            }
            if (ended) appendLine("#EXT-X-ENDLIST")
        }
    }

    private fun parseMedia(url: String, text: String): HlsMediaPlaylist {
        val baseUrl = url.toHttpUrlOrNull() ?: throw IOException("Invalid HLS URL")
        val lines = text.lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toList()
        // Tags are found at any position, and the first parseable value wins.
        val mediaSequence = lines.firstNotNullOfOrNull { line ->
            if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:", ignoreCase = true)) {
                line.substringAfter(':').trim().toLongOrNull()
            } else null
        } ?: 0L
        val targetDuration = lines.firstNotNullOfOrNull { line ->
            if (line.startsWith("#EXT-X-TARGETDURATION:", ignoreCase = true)) {
                line.substringAfter(':').trim().toDoubleOrNull()
            } else null
        } ?: 6.0
        val segments = mutableListOf<HlsSegmentRef>()
        var nextSequence = mediaSequence
        // An EXTINF value applies only to the next URI line; a missing or unparsable value falls
        // back to the target duration.
        var pendingDuration = targetDuration
        lines.forEach { line ->
            when {
                line.startsWith("#EXTINF:", ignoreCase = true) -> {
                    pendingDuration = line.substringAfter(':').substringBefore(',')
                        .trim()
                        .toDoubleOrNull()
                        ?.coerceAtLeast(0.1)
                        ?: targetDuration
                }
                // Any other tag, including unknown ones, is ignored.
                line.startsWith('#') -> Unit
                else -> {
                    val resolvedUrl = baseUrl.resolve(line) ?: throw IOException("Invalid HLS segment URL")
                    val segmentUrl = resolvedUrl.toString()
                    // Relative segment URLs without a query get a fallback carrying the playlist's query.
                    val inheritedQueryUrl = resolvedUrl
                        .takeIf { it.query == null && baseUrl.query != null && !line.startsWith("http", ignoreCase = true) }
                        ?.newBuilder()
                        ?.encodedQuery(baseUrl.encodedQuery)
                        ?.build()
                        ?.toString()
                    segments.add(
                        HlsSegmentRef(
                            sequence = nextSequence,
                            url = segmentUrl,
                            durationSeconds = pendingDuration,
                            inheritedQueryUrl = inheritedQueryUrl
                        )
                    )
                    // Sequence numbers come from position, counting up from the media sequence.
                    nextSequence += 1
                    pendingDuration = targetDuration
                }
            }
        }
        // A key tag with METHOD=NONE does not count as encryption.
        val encrypted = lines.any { it.startsWith("#EXT-X-KEY:", ignoreCase = true) && !it.contains("METHOD=NONE", ignoreCase = true) }
        val endList = lines.any { it.equals("#EXT-X-ENDLIST", ignoreCase = true) }
        val fragmentedMp4 = lines.any { it.startsWith("#EXT-X-MAP:", ignoreCase = true) }
        return HlsMediaPlaylist(url, mediaSequence, targetDuration, segments, endList, encrypted, fragmentedMp4)
    }

    /**
     * Returns null for an invalid base or when no variant has a URI; a missing BANDWIDTH counts as
     * 0, and maxByOrNull keeps the first of equal bandwidths.
     */
    private fun selectMasterVariant(baseUrl: String, text: String): String? {
        val base = baseUrl.toHttpUrlOrNull() ?: return null
        val lines = text.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()
        return lines.mapIndexedNotNull { index, line ->
            if (!line.startsWith("#EXT-X-STREAM-INF:", ignoreCase = true)) return@mapIndexedNotNull null
            val bandwidth = Regex("(?i)BANDWIDTH=(\\d+)").find(line)?.groupValues?.getOrNull(1)?.toLongOrNull() ?: 0L
            // The variant URI is the next line that is not a tag, wherever it appears after the
            // tag.
            val uri = lines.drop(index + 1).firstOrNull { !it.startsWith('#') } ?: return@mapIndexedNotNull null
            bandwidth to (base.resolve(uri)?.toString() ?: return@mapIndexedNotNull null)
        }.maxByOrNull { it.first }?.second
    }

    private fun request(url: String, headers: Map<String, String>): Request =
        Request.Builder().url(url).get().apply {
            // header replaces any earlier value of the same name.
            headers.forEach { (name, value) -> header(name, value) }
        }.build()

    private fun fetchText(client: OkHttpClient, url: String, headers: Map<String, String>): PlaylistResponse =
        client.newCall(request(url, headers)).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HLS HTTP ${response.code}")
            PlaylistResponse(response.request.url.toString(), response.body?.string() ?: throw IOException("Empty HLS playlist"))
        }

    private fun fetchSegment(
        client: OkHttpClient,
        segment: HlsSegmentRef,
        headers: Map<String, String>
    ): ByteArray = try {
        fetchBytes(client, segment.url, headers)
    } catch (primary: SegmentHttpException) {
        // Retry with the playlist's query only for statuses that may mean the query was missing.
        val fallback = segment.inheritedQueryUrl
        // Any other status, or a segment without a fallback, rethrows the first failure; a failing
        // retry throws its own status.
        if (fallback == null || primary.code !in QUERY_RETRY_HTTP_CODES) throw primary
        fetchBytes(client, fallback, headers)
    }

    private fun fetchBytes(client: OkHttpClient, url: String, headers: Map<String, String>): ByteArray =
        client.newCall(request(url, headers)).execute().use { response ->
            if (!response.isSuccessful) throw SegmentHttpException(response.code)
            val body = response.body ?: throw IOException("Empty HLS segment")
            // An unknown length is reported as -1 and passes here, so the size check after reading
            // is still needed.
            if (body.contentLength() > MAX_SEGMENT_BYTES) throw IOException("HLS segment is too large")
            body.bytes().also {
                if (it.size > MAX_SEGMENT_BYTES) throw IOException("HLS segment is too large")
            }
        }

    /**
     * Carries the status so callers can decide between retrying, skipping and aborting.
     */
    private class SegmentHttpException(val code: Int) : IOException("HLS segment HTTP $code")

    /**
     * finalUrl is the URL after redirects, used as the base for relative URIs.
     */
    private data class PlaylistResponse(val finalUrl: String, val text: String)
}
