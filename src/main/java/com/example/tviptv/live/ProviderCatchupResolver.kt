/*
 * Builds catch-up (archive) playback URLs for a programme on the active provider account and picks
 * one to play. playbackCandidates reads the stored credentials and active provider type, then
 * either asks the Stalker repository for one URL or builds several Xtream URL shapes. resolve
 * returns the Stalker URL as is, or probes the Xtream candidates in order and returns the first
 * that looks like a media stream. Network and preference work runs on Dispatchers.IO, and provider
 * failures surface as IOException.
 */
package com.example.tviptv.live

import android.content.Context
import com.example.tviptv.AppPrefs
import com.example.tviptv.ServiceLocator
import com.example.tviptv.net.NetworkModule
import com.example.tviptv.providers.ProviderAccountsStore
import com.example.tviptv.providers.ProviderType
import com.example.tviptv.stalker.StalkerRepository
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

/** Resolves provider archive URLs for Xtream and Stalker. */
object ProviderCatchupResolver {
    suspend fun playbackCandidates(
        context: Context,
        streamId: Long,
        startMs: Long,
        endMs: Long,
        stalkerVariant: Int = 0,
    ): List<String> = withContext(Dispatchers.IO) {
        // require throws IllegalArgumentException unless the id and start are positive and the end
        // is strictly after the start.
        require(streamId > 0 && startMs > 0 && endMs > startMs) { "Invalid catch-up programme" }
        // Missing credentials mean no provider is active, so nothing can be built.
        val creds = AppPrefs.credsFlow(context).first() ?: throw IOException("Provider is not active")
        when (ProviderAccountsStore.activeProviderTypeNow(context)) {
            // Gives a single URL; stalkerVariant is passed through unchanged, and a repository
            // that is not a StalkerRepository, or a null catchupUrl, both end in IOException.
            ProviderType.STALKER -> listOf(
                (ServiceLocator.getXtreamRepository(context, creds) as? StalkerRepository)
                    ?.catchupUrl(streamId, startMs, endMs, stalkerVariant)
                    ?: throw IOException("Stalker session is not active")
            )
            ProviderType.XTREAM -> xtreamCandidates(
                creds.baseUrl,
                creds.username,
                creds.password,
                streamId,
                startMs,
                endMs,
            )
        }
    }

    suspend fun resolve(context: Context, streamId: Long, startMs: Long, endMs: Long): String =
        withContext(Dispatchers.IO) {
            val candidates = playbackCandidates(context, streamId, startMs, endMs)
            // The provider type is read again here; a Stalker URL is returned without probing,
            // always with variant 0.
            if (ProviderAccountsStore.activeProviderTypeNow(context) == ProviderType.STALKER) {
                return@withContext candidates.first()
            }
            // Probes run one after another in candidate order, so the local-time path URL is tried
            // first.
            candidates.firstOrNull { probe(context, it) }
                ?: throw IOException("Provider did not return an archive stream")
        }

    internal fun xtreamCandidates(
        baseUrl: String,
        username: String,
        password: String,
        streamId: Long,
        startMs: Long,
        endMs: Long,
    ): List<String> {
        val base = baseUrl.trim().trimEnd('/').toHttpUrlOrNull() ?: throw IOException("Invalid provider address")
        // Drops any path, query or fragment from the base, so every candidate starts at the server
        // root.
        fun root() = base.newBuilder().encodedPath("/").query(null).fragment(null)
        // Rounds up to whole minutes, never below 1: a 90_000 ms programme gives (90_000 + 59_999)
        // / 60_000 = 2.
        val minutes = ((endMs - startMs + 59_999L) / 60_000L).coerceAtLeast(1L)

        // The start time is offered both in local time and in UTC; the local one comes first.
        val localStart = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).format(Date(startMs))
        // localStart uses the device's default time zone; this formatter is pinned to UTC.
        val utcFormat = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        val utcStart = utcFormat.format(Date(startMs))

        fun pathUrl(start: String): String = root()
            .addPathSegment("timeshift")
            .addPathSegment(username)
            .addPathSegment(password)
            .addPathSegment(minutes.toString())
            .addPathSegment(start)
            .addPathSegment("$streamId.ts")
            .build()
            .toString()

        // linkedSetOf keeps insertion order and removes duplicates, so on a device set to UTC the
        // two path URLs match and only two candidates remain.
        return linkedSetOf(
            pathUrl(localStart),
            pathUrl(utcStart),
            root()
                .addPathSegment("streaming")
                .addPathSegment("timeshift.php")
                .addQueryParameter("username", username)
                .addQueryParameter("password", password)
                .addQueryParameter("stream", streamId.toString())
                .addQueryParameter("start", localStart)
                .addQueryParameter("duration", minutes.toString())
                .build()
                .toString(),
        ).toList()
    }

    internal fun probe(context: Context, url: String): Boolean {
        // The Range header asks for just the first 4096 bytes; playback headers are set
        // afterwards, so one with the same name replaces it.
        val request = Request.Builder().url(url).get().header("Range", "bytes=0-4095")
            .apply { NetworkModule.playbackHeaders(context, url).forEach { (k, v) -> header(k, v) } }.build()
        // Any exception, such as a bad URL or a network error, counts as a failed probe.
        return runCatching {
            NetworkModule.playbackOkHttp(context).newCall(request).execute().use { response ->
                if (!response.isSuccessful) return false
                val type = response.header("Content-Type").orEmpty().lowercase(Locale.US)
                // A single read fills at most 256 bytes and may return fewer; an empty body gives
                // an empty string.
                val head = ByteArray(256).let { prefix ->
                    val n = response.body?.byteStream()?.read(prefix) ?: -1
                    if (n > 0) String(prefix, 0, n, Charsets.UTF_8).lowercase(Locale.US) else ""
                }
                // Rejects JSON or HTML content types, and bodies whose start holds "<html" or
                // "user_info"; anything else passes as a stream.
                !type.contains("json") && !type.contains("text/html") &&
                    !head.contains("<html") && !head.contains("user_info")
            }
        }.getOrDefault(false)
    }
}
