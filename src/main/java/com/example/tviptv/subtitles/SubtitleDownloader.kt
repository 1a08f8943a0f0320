/*
 * Downloads a subtitle over HTTP into the app's subtitle cache directory and returns a file Uri,
 * or returns an already cached file without touching the network. downloadToCache resolves the
 * URL, fetches the body with a size cap, rejects HTML or JSON error pages, and unwraps ZIP or GZIP
 * payloads. The extension is then chosen from the file name, Content-Type, content sniffing and
 * finally the format hint, and the text is written through writeSubtitle. writeSubtitle and
 * outputFile derive file names by the same rules, which is what lets findCachedSubtitle find
 * earlier downloads. Each failure surfaces as an IOException carrying a localized message.
 */
package com.example.tviptv.subtitles

import android.content.Context
import android.net.Uri
import android.util.Log
import com.example.tviptv.R
import com.example.tviptv.cloud.IptvCloudConfig
import com.example.tviptv.localization.uiText
import com.example.tviptv.security.SensitiveDataRedactor
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Interceptor
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Holds no mutable state; the only shared object is the OkHttpClient.
 */
object SubtitleDownloader {

    private const val TAG = "SubtitleDownloader"
    private const val UA = "Delta/1.0 (Android TV)"
    /**
     * Caps the raw HTTP body at 20 MiB; it is checked against Content-Length first and again while
     * streaming.
     */
    private const val MAX_DOWNLOAD_BYTES = 20L * 1024L * 1024L
    /**
     * Caps each ZIP entry and the gunzipped output at 10 MiB, so a small compressed payload cannot
     * expand without bound in memory.
     */
    private const val MAX_ARCHIVE_ENTRY_BYTES = 10L * 1024L * 1024L
    private const val MAX_ARCHIVE_ENTRIES = 100
    /**
     * setOf keeps insertion order, so without a hint findCachedSubtitle tries srt, vtt, ass, then
     * ssa.
     */
    private val supportedExtensions = setOf("srt", "vtt", "ass", "ssa")

    /**
     * The interceptor sets User-Agent and Accept on every call made through this client.
     */
    private val client = OkHttpClient.Builder()
        .followRedirects(true)
        .followSslRedirects(true)
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(Interceptor { chain ->
            chain.proceed(
                chain.request().newBuilder()
                    .header("User-Agent", UA)
                    .header("Accept", "*/*")
                    .build()
            )
        })
        .build()

    /**
     * Passing "srt" as the hint makes srt the first cache candidate and the last-resort extension.
     */
    suspend fun downloadSrtToCache(context: Context, url: String, suggestedName: String): Uri =
        downloadToCache(context, url, suggestedName, formatHint = "srt")

    /**
     * Runs on the IO dispatcher. The cached file name always comes from suggestedName when it is
     * non-blank; server-supplied names only steer extension detection or fill a blank
     * suggestedName.
     */
    suspend fun downloadToCache(
        context: Context,
        url: String,
        suggestedName: String,
        formatHint: String? = null,
    ): Uri = withContext(Dispatchers.IO) {
        val dir = SubtitleCache.dir(context)
        // A cache hit skips the network and refreshes the file's modification time.
        findCachedSubtitle(dir, suggestedName, formatHint)?.let { cached ->
            cached.setLastModified(System.currentTimeMillis())
            return@withContext Uri.fromFile(cached)
        }
        // A relative url such as "/subs/1.srt" resolves against BASE_URL. If BASE_URL does not
        // parse, only absolute URLs work.
        val configBase = IptvCloudConfig.BASE_URL.toHttpUrlOrNull()
        val target = url.toHttpUrlOrNull()
            ?: configBase?.resolve(url)
            ?: throw IOException(uiText(context, R.string.runtime_invalid_subtitle_download_url))
        Log.d(TAG, "Downloading subtitle from: ${SensitiveDataRedactor.redact(target.toString())}")

        val requestBuilder = Request.Builder()
            .url(target)

        // The app key is sent only when scheme, host and port all equal the configured base, so
        // other hosts never receive it in this request.
        if (configBase != null && target.scheme == configBase.scheme && target.host == configBase.host && target.port == configBase.port) {
            requestBuilder.header("X-App-Key", IptvCloudConfig.APP_KEY)
        }

        val req = requestBuilder.build()

        client.newCall(req).execute().use { resp ->
            Log.i(TAG, "Subtitle download HTTP=${resp.code} url=${SensitiveDataRedactor.redact(resp.request.url.toString())}")
            if (!resp.isSuccessful) {
                throw IOException(uiText(context, R.string.runtime_subtitle_download_failed_http, resp.code))
            }
            val body = resp.body ?: throw IOException(uiText(context, R.string.runtime_empty_subtitle_body))
            // contentLength() is -1 when the length is unknown; that case passes here and
            // readBytesLimited enforces the cap instead.
            val declaredSize = body.contentLength()
            if (declaredSize > MAX_DOWNLOAD_BYTES) {
                throw IOException(uiText(context, R.string.runtime_subtitle_download_too_large_kb, declaredSize / 1024L))
            }
            val bytes = readBytesLimited(body.byteStream(), context, MAX_DOWNLOAD_BYTES)
            if (bytes.isEmpty()) throw IOException(uiText(context, R.string.runtime_empty_subtitle_body))
            // A server can answer 200 with an HTML or JSON page; such a body is rejected rather
            // than cached as a subtitle.
            if (looksLikeErrorDocument(bytes, resp.header("Content-Type"))) {
                throw IOException(uiText(context, R.string.runtime_subtitle_invalid_response))
            }

            // Determine filename from Content-Disposition header
            val cd = resp.header("Content-Disposition")
            // Any non-blank filename from Content-Disposition replaces suggestedName for extension
            // detection.
            var realName = suggestedName
            if (cd != null) {
                val parsed = parseFilenameFromContentDisposition(cd)
                if (!parsed.isNullOrBlank()) realName = parsed
            }
            if (realName.isBlank()) realName = "subtitle.srt"

            val ct = resp.header("Content-Type")

            // Check for ZIP (PK magic bytes: 50 4B)
            val isZip = bytes.size >= 2 && bytes[0] == 0x50.toByte() && bytes[1] == 0x4B.toByte()
            // The ZIP check comes before GZIP, and the ZIP path ignores realName and Content-Type,
            // taking extensions from entry names.
            if (isZip) {
                return@withContext unzipBestSubtitle(context, dir, bytes, suggestedName)
            }

            // Check for GZIP (magic bytes: 1F 8B)
            val isGzip = bytes.size >= 2 && bytes[0] == 0x1F.toByte() && bytes[1] == 0x8B.toByte()
            if (isGzip) {
                val decompressed = ungzip(context, bytes)
                // Stripping the suffix turns "movie.srt.gz" into "movie.srt", so detection finds
                // srt from the name.
                val gzipName = realName.removeSuffix(".gzip").removeSuffix(".gz")
                val ext = detectSubtitleExtension(gzipName, ct, decompressed, formatHint)
                return@withContext writeSubtitle(context, dir, suggestedName.ifBlank { gzipName }, decompressed, ext)
            }

            val ext = detectSubtitleExtension(realName, ct, bytes, formatHint)
            return@withContext writeSubtitle(context, dir, suggestedName.ifBlank { realName }, bytes, ext)
        }
    }

    /**
     * Sanitizes the base name of [suggestedName], appends [extension] if it is a
     * supported subtitle format, normalizes the text to UTF-8, writes it through a
     * temporary file and returns a file:// Uri.
     */
    private fun writeSubtitle(
        context: Context,
        outDir: File,
        suggestedName: String,
        bytes: ByteArray,
        extension: String,
    ): Uri {
        // Example: "dir/My Movie (2020).en.srt?x=1" gives base "My Movie (2020).en.srt", then
        // nameNoExt "My Movie (2020).en", then sanitized "My_Movie_2020_.en".
        val base = suggestedName.substringAfterLast('/').substringBefore('?')
        val nameNoExt = base.substringBeforeLast('.', missingDelimiterValue = base).trim()
        val sanitized = nameNoExt.replace(Regex("[^A-Za-z0-9._-]+"), "_").take(100).ifBlank { "subtitle" }
        // A blank or unsupported extension becomes "", so outName ends with a bare dot.
        val ext = extension.lowercase().takeIf { it in supportedExtensions } ?: ""
        val outName = "$sanitized.$ext"
        val normalized = SubtitleTextDecoder.normalizeToUtf8(bytes, outName)
        if (normalized.isEmpty()) throw IOException(uiText(context, R.string.runtime_subtitle_file_empty))
        val out = File(outDir, outName)
        // Writing to a hidden, nanoTime-suffixed temp file and then renaming keeps partial writes
        // away from the final name whenever the rename succeeds. Otherwise the temp file is copied
        // over the target and then deleted.
        val tmp = File(outDir, ".$outName.${System.nanoTime()}.tmp")
        tmp.writeBytes(normalized)
        if (!tmp.renameTo(out)) {
            tmp.copyTo(out, overwrite = true)
            tmp.delete()
        }
        out.setLastModified(System.currentTimeMillis())
        Log.i(TAG, "Subtitle saved: ${out.absolutePath} size=${normalized.size}")
        return Uri.fromFile(out)
    }

    /**
     * Reads entries in archive order, returning the first .srt at once, else the first other
     * supported entry. For example, [a.vtt, b.ass, c.srt] yields c.srt and [a.vtt, b.ass] yields
     * a.vtt. Every supported entry before the chosen one is read into memory, each capped at 10
     * MiB.
     */
    private fun unzipBestSubtitle(
        context: Context,
        outDir: File,
        zipBytes: ByteArray,
        suggestedName: String,
    ): Uri {
        var bestEntryName: String? = null
        var bestExt: String? = null
        var bestBytes: ByteArray? = null
        var entryCount = 0

        ZipInputStream(zipBytes.inputStream()).use { zis ->
            var entry = zis.nextEntry
            while (entry != null) {
                entryCount += 1
                // Counting happens before the extension filter, so directories and unsupported
                // files also count toward the limit.
                if (entryCount > MAX_ARCHIVE_ENTRIES) {
                    throw IOException(uiText(context, R.string.runtime_subtitle_zip_too_many_files))
                }
                val entryName = entry.name.orEmpty()
                val ext = entryName.substringAfterLast('.', "").lowercase().takeIf { it in supportedExtensions }
                if (!entry.isDirectory && ext != null) {
                    val entryBytes = readBytesLimited(zis, context, MAX_ARCHIVE_ENTRY_BYTES)
                    if (ext == "srt") {
                        // Preferred format: write it immediately
                        return writeSubtitle(context, outDir, suggestedName.ifBlank { entryName }, entryBytes, ext)
                    }
                    if (bestBytes == null) {
                        bestEntryName = entryName
                        bestExt = ext
                        bestBytes = entryBytes
                    }
                }
                entry = zis.nextEntry
            }
        }
        val fallbackName = bestEntryName
        val fallbackExt = bestExt
        val fallbackBytes = bestBytes
        if (fallbackBytes == null || fallbackExt == null) {
            throw IOException(uiText(context, R.string.runtime_subtitle_zip_no_supported_file))
        }
        // suggestedName still wins; the entry name is used only when suggestedName is blank.
        return writeSubtitle(context, outDir, suggestedName.ifBlank { fallbackName ?: "subtitle.$fallbackExt" }, fallbackBytes, fallbackExt)
    }

    /**
     * Detect subtitle format using (in order): the provided filename extension,
     * the Content-Type header, content sniffing, and finally [formatHint].
     */
    private fun detectSubtitleExtension(
        fileName: String,
        contentType: String?,
        bytes: ByteArray,
        formatHint: String?,
    ): String {
        // 1. Filename extension
        val fromName = fileName.substringBefore('?').substringAfterLast('.', "").lowercase()
        if (fromName in supportedExtensions) return fromName

        // 2. Content-Type header
        val mime = contentType.orEmpty().substringBefore(';').trim().lowercase()
        when (mime) {
            "text/srt", "application/srt", "application/x-subrip" -> return "srt"
            "text/vtt" -> return "vtt"
            "text/x-ass", "application/x-ssa", "application/x-ass", "text/x-ssa" -> return "ass"
        }

        // 3. Content sniffing: check the first 512 bytes
        val head = decodeToStringSafe(bytes.take(512).toByteArray()).trimStart()
        if (head.startsWith("WEBVTT", ignoreCase = true)) return "vtt"
        if (head.startsWith("[Script Info]", ignoreCase = true)) return "ass"
        // Pattern match plus a "-->" marker
        if (Regex("""\d{1,2}:\d{2}:\d{2},\d{3}""").containsMatchIn(head) && head.contains("-->")) return "srt"

        // 4. Format hint
        val hint = formatHint?.trim()?.lowercase()?.trimStart('.')?.takeIf { it in supportedExtensions }
        if (hint != null) return hint

        return ""
    }

    /**
     * The output is capped at 10 MiB, not the 20 MiB download limit.
     */
    private fun ungzip(context: Context, gzipBytes: ByteArray): ByteArray =
        GZIPInputStream(gzipBytes.inputStream()).use { gis ->
            readBytesLimited(gis, context, MAX_ARCHIVE_ENTRY_BYTES)
        }

    /**
     * Flags HTML markers within the first 300 bytes, any application/json type, or a body starting
     * with { or [ that has no "-->".
     */
    private fun looksLikeErrorDocument(bytes: ByteArray, contentType: String?): Boolean {
        val mime = contentType.orEmpty().substringBefore(';').trim().lowercase()
        val head = decodeToStringSafe(bytes.take(300).toByteArray()).trimStart().lowercase()
        return head.contains("<!doctype html") ||
            head.contains("<html") ||
            head.contains("<head") ||
            (mime == "application/json" || ((head.startsWith('{') || head.startsWith('[')) && !head.contains("-->")))
    }

    /**
     * Matches filename= or filename*=, whichever appears first. For example, "attachment;
     * filename*=UTF-8''Film%20EN.srt" gives "Film EN.srt". URLDecoder also turns '+' into a space,
     * and a decoding failure keeps the raw text.
     */
    private fun parseFilenameFromContentDisposition(cd: String): String? {
        val regex = Regex("""filename\*?=([^;]+)""", RegexOption.IGNORE_CASE)
        val match = regex.find(cd) ?: return null
        return match.groupValues[1]
            .trim()
            .trim('"', '\'')
            .removePrefix("UTF-8''")
            .let { raw ->
                runCatching { URLDecoder.decode(raw, StandardCharsets.UTF_8.name()) }
                    .getOrDefault(raw)
            }
            .takeIf { it.isNotBlank() }
    }

    @Suppress("ReturnCount")
    private fun findCachedSubtitle(
        outDir: File,
        suggestedName: String,
        formatHint: String?,
    ): File? {
        val hintedExtension = formatHint?.trim()?.lowercase()?.trimStart('.')
            ?.takeIf { it in supportedExtensions }
        // A hint of "vtt" gives candidates [vtt, srt, ass, ssa], and the first usable file wins.
        val candidates = buildList {
            hintedExtension?.let(::add)
            supportedExtensions.forEach { extension ->
                if (extension != hintedExtension) add(extension)
            }
        }
        candidates.forEach { extension ->
            val candidate = outputFile(outDir, suggestedName, extension)
            if (candidate.isUsableCachedSubtitle()) return candidate
        }
        return null
    }

    private fun File.isUsableCachedSubtitle(): Boolean {
        if (!isFile || length() <= 0L) return false
        // Uses a single read of up to 2048 bytes; a return of -1 becomes an empty prefix. Any read
        // error counts as unusable.
        val prefix = runCatching { inputStream().use { input -> ByteArray(2048).let { it.copyOf(input.read(it).coerceAtLeast(0)) } } }.getOrNull() ?: return false
        // A cached error page is skipped, so the subtitle is downloaded again.
        return !looksLikeErrorDocument(prefix, contentType = null)
    }

    /**
     * Must follow the same naming rules as writeSubtitle, or cached files are never found.
     */
    private fun outputFile(outDir: File, suggestedName: String, extension: String): File {
        val base = suggestedName.substringAfterLast('/').substringBefore('?')
        val nameNoExt = base.substringBeforeLast('.', missingDelimiterValue = base).trim()
        val sanitized = nameNoExt.replace(Regex("[^A-Za-z0-9._-]+"), "_").take(100).ifBlank { "subtitle" }
        return File(outDir, "$sanitized.$extension")
    }

    /**
     * The total is checked before each write, so exactly maxBytes is accepted and one byte more
     * throws. The stream is not closed here, because the caller owns it.
     */
    private fun readBytesLimited(input: InputStream, context: Context, maxBytes: Long): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var total = 0L
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            total += read
            if (total > maxBytes) {
                throw IOException(uiText(context, R.string.runtime_subtitle_payload_exceeds_kb, maxBytes / 1024L))
            }
            out.write(buffer, 0, read)
        }
        return out.toByteArray()
    }

    /**
     * The UTF-8 String constructor replaces malformed bytes, such as a multibyte character cut at
     * the 512 or 300 byte boundary, with replacement characters rather than throwing.
     */
    private fun decodeToStringSafe(bytes: ByteArray): String = runCatching { String(bytes, Charsets.UTF_8) }.getOrDefault("")
}
