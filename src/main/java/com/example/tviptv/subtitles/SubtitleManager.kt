/*
 * Searches a cloud subtitle service and downloads chosen results into the app cache. search checks
 * and normalizes its input, then runs each attempt from SubtitleSearchPolicy.attempts through
 * searchCloud under one shared timeout, merging the candidates and ranking them by language.
 * searchCloud turns each response into SubtitleCandidate values that carry a download URL.
 * downloadLink later builds a repeatable cache file name from such a candidate and hands the
 * download to SubtitleDownloader.
 */
package com.example.tviptv.subtitles

import android.content.Context
import com.example.tviptv.R
import com.example.tviptv.cloud.CloudSubtitleSearchItem
import com.example.tviptv.cloud.CloudSubtitleSearchRequest
import com.example.tviptv.cloud.CloudSubtitleSearchResponse
import com.example.tviptv.cloud.IptvCloudApi
import com.example.tviptv.cloud.IptvCloudClient
import com.example.tviptv.cloud.IptvCloudConfig
import com.example.tviptv.localization.uiText
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import java.security.MessageDigest
import java.util.concurrent.CancellationException

class SubtitleManager(private val ctx: Context) {

    companion object {
        /**
         * Bounds the whole attempt loop together, not each attempt on its own.
         */
        private const val SEARCH_TIMEOUT_MS = 50_000L
    }

    /**
     * Searches subtitles through the cloud service.
     */
    suspend fun search(
        query: String,
        languages: String,
        type: String,
        year: Int? = null,
        seasonNumber: Int? = null,
        episodeNumber: Int? = null
    ): List<SubtitleCandidate> {
        val trimmed = query.trim()
        // Blank queries and empty language lists return before any network call or configuration
        // check, so they never throw.
        if (trimmed.isBlank()) return emptyList()
        val cleanLanguages = SubtitleSearchPolicy.normalizeLanguages(languages)
        if (cleanLanguages.isEmpty()) return emptyList()
        if (!IptvCloudConfig.ENABLED) {
            throw SubtitleServiceException(
                ctx.uiText(R.string.runtime_subtitle_service_not_configured)
            )
        }

        // These three values are shared across attempts: results accumulate, and the last failure
        // is kept only for the error raised below.
        val results = mutableListOf<SubtitleCandidate>()
        var anySearchCompleted = false
        var lastFailure: Throwable? = null
        try {
            withTimeout(SEARCH_TIMEOUT_MS) {
                // Runs every search attempt in turn, keeping the last failure.
                SubtitleSearchPolicy.attempts(type, year).forEach { attempt ->
                    try {
                        results += searchCloud(
                            query = trimmed,
                            languages = cleanLanguages,
                            type = attempt.type,
                            year = attempt.year,
                            seasonNumber = seasonNumber,
                            episodeNumber = episodeNumber
                        )
                        anySearchCompleted = true
                    } catch (error: CancellationException) {
                        // Rethrown so that cancellation, including the timeout, leaves the loop
                        // instead of being stored as an ordinary failure.
                        throw error
                    } catch (error: Throwable) {
                        lastFailure = error
                    }
                }
            }
        } catch (timeout: TimeoutCancellationException) {
            // A timeout with nothing gathered fails even if earlier attempts completed with zero
            // results.
            if (results.isEmpty()) {
                throw SubtitleServiceException(
                    ctx.uiText(R.string.runtime_subtitle_search_timed_out),
                    timeout
                )
            }
            // Results gathered before the timeout are still returned.
        }
        val failure = lastFailure
        // Throws only when every attempt failed. If at least one attempt succeeded with no
        // matches, the empty ranked list is returned. If there were no attempts, the empty ranked
        // list is returned too.
        if (results.isEmpty() && !anySearchCompleted && failure != null) {
            throw SubtitleServiceException(
                failure.message?.takeIf { it.isNotBlank() }
                    ?: ctx.uiText(R.string.runtime_subtitle_service_temporarily_unavailable),
                failure
            )
        }
        return SubtitleSearchPolicy.rank(results, cleanLanguages)
    }

    private suspend fun searchCloud(
        query: String,
        languages: List<String>,
        type: String,
        year: Int?,
        seasonNumber: Int?,
        episodeNumber: Int?
    ): List<SubtitleCandidate> {
        // A new api handle is fetched on each call, so every attempt goes through IptvCloudClient
        // separately.
        val response = IptvCloudClient.api(ctx).searchSubtitles(
            appKey = IptvCloudConfig.APP_KEY,
            body = CloudSubtitleSearchRequest(
                providerTitle = query,
                type = type,
                year = year,
                season = seasonNumber,
                episode = episodeNumber,
                languages = languages
            )
        )
        // Rejects the search when ok is false, or when no subtitles came back and error is
        // non-blank. The message tries the service message first, then error, then the localized
        // text.
        if (!response.ok || (response.subtitles.isEmpty() && !response.error.isNullOrBlank())) {
            throw SubtitleServiceException(
                response.message?.takeIf { it.isNotBlank() }
                    ?: response.error?.takeIf { it.isNotBlank() }
                    ?: ctx.uiText(R.string.runtime_subtitle_service_rejected_search)
            )
        }
        // Items flagged with an error or lacking a download URL are dropped. fileId is set to 0
        // here, so downloadLink takes the URL branch for these candidates.
        return response.subtitles
            .filter { it.error != true && !it.downloadUrl.isNullOrBlank() }
            .map { item ->
                val language = SubtitleSearchPolicy.normalizeLanguage(item.language.orEmpty())
                    .ifBlank { "und" }
                // A blank name gives way to the title. When both are blank the result is null, and
                // the display name falls back to the upper-cased language, for example "UND".
                val name = (item.name?.takeIf { it.isNotBlank() } ?: item.title)
                    ?.trim()
                    ?.takeIf { it.isNotBlank() }
                SubtitleCandidate(
                    title = name ?: language.uppercase(),
                    language = language,
                    fileId = 0L,
                    release = name,
                    cloudId = item.id,
                    downloadUrl = item.downloadUrl,
                    format = item.format,
                    source = item.source,
                    cached = item.cached == true
                )
            }
    }

    /**
     * Downloads the candidate's subtitle into the cache and returns its URI as a string.
     */
    suspend fun downloadLink(candidate: SubtitleCandidate): String? = when {
        !candidate.downloadUrl.isNullOrBlank() -> {
            // Normalizes the extension, for example " .SRT" becomes "srt" and ".ass!" becomes
            // "ass". If nothing remains, it defaults to "srt".
            val format = (candidate.format?.trim()?.lowercase()?.trimStart('.')
                ?.filter { it in 'a'..'z' || it in '0'..'9' }
                ?.takeIf { it.isNotBlank() })
                ?: "srt"
            // Uses the cloud id when present. Otherwise it takes the first 24 hex characters of
            // the URL's SHA-256, so the same URL always maps to the same file name.
            val stableId = candidate.cloudId
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?.let { fileNamePart(it) }
                ?: "subtitle_${sha256(candidate.downloadUrl).take(24)}"
            val language = fileNamePart(candidate.language.ifBlank { "und" })
            // For example, cloudId "abc 1", language "en" and format "srt" give "abc_1_en.srt".
            val fileName = "${stableId}_$language.$format"
            SubtitleDownloader.downloadToCache(
                ctx,
                candidate.downloadUrl,
                fileName,
                format
            ).toString()
        }
        // Candidates without a URL but with a positive file id fall through to the overload below.
        candidate.fileId > 0L -> downloadLink(candidate.fileId)
        else -> null
    }

    /**
     * Replaces every character outside ASCII letters, digits, '_' and '-' with '_', for example
     * "en US" becomes "en_US".
     */
    private fun fileNamePart(value: String): String =
        value.replace(Regex("[^A-Za-z0-9_-]"), "_")

    /**
     * The mask keeps negative bytes as two hex digits, so -1 gives "ff" and the result is always
     * 64 lowercase hex characters.
     */
    private fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xFF) }

    // File ids are not supported; always returns null.
    suspend fun downloadLink(@Suppress("UNUSED_PARAMETER") fileId: Long): String? = null
}
