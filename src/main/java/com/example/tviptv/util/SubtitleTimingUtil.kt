/*
 * Makes a time-shifted copy of a subtitle file and returns its file URI, or returns the source
 * unchanged when the delay is zero, the extension is not srt, vtt, ass or ssa, or the text cannot
 * be read. Text comes from http(s) through the playback OkHttp client, from a file URI, or from a
 * plain path. The shift itself is done by SubtitleTextTiming.shift, and the result is cached under
 * cacheDir so that the same source and delay reuse one file.
 */
package com.example.tviptv.util

import android.content.Context
import android.net.Uri
import com.example.tviptv.net.NetworkModule
import com.example.tviptv.subtitles.SubtitleTextTiming
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import kotlin.math.abs

object SubtitleTimingUtil {

    suspend fun prepareShiftedSubtitle(
        context: Context,
        source: String,
        delayMs: Long
    ): String = withContext(Dispatchers.IO) {
        if (delayMs == 0L) return@withContext source

        val name = runCatching { Uri.parse(source).lastPathSegment }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?: source.substringAfterLast('/').substringBefore('?').ifBlank { "subtitle.srt" }
        val ext = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
        if (ext !in setOf("srt", "vtt", "ass", "ssa")) return@withContext source

        val raw = readSource(context, source) ?: return@withContext source
        val shifted = SubtitleTextTiming.shift(raw, ext, delayMs)
        val dir = File(context.cacheDir, "subtitles_shift").apply { mkdirs() }
        // For a delay of -1500 the file is "minus_1500_<hash>.srt", where the hash also covers the
        // source so different sources never share a name.
        val hash = md5("$source|$delayMs")
        val sign = if (delayMs >= 0L) "plus" else "minus"
        val file = File(dir, "${sign}_${abs(delayMs)}_$hash.$ext")
        // An existing non-empty file is reused as is, although the shift above was still computed.
        if (!file.isFile || file.length() == 0L) file.writeText(shifted, Charsets.UTF_8)
        file.setLastModified(System.currentTimeMillis())
        Uri.fromFile(file).toString()
    }

    private fun readSource(context: Context, source: String): String? {
        val uri = runCatching { Uri.parse(source) }.getOrNull()
        return when (uri?.scheme?.lowercase(Locale.ROOT)) {
            "http", "https" -> {
                val request = Request.Builder().url(source).build()
                runCatching {
                    // A non-2xx response or any exception gives null, which makes the caller
                    // return the unshifted source.
                    NetworkModule.playbackOkHttp(context).newCall(request).execute().use { r ->
                        if (!r.isSuccessful) null else r.body?.string()
                    }
                }.getOrNull()
            }
            "file" -> runCatching { File(uri?.path ?: return null).readText() }.getOrNull()
            else -> runCatching { File(source).takeIf(File::exists)?.readText() }.getOrNull()
        }
    }

    /**
     * Lowercase hex, two characters per byte, so 32 characters in all.
     */
    private fun md5(value: String): String = MessageDigest.getInstance("MD5")
        .digest(value.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
}
