/*
 * Classifies a stream URL by fetching and inspecting the first bytes of its response, then maps
 * the result to a MIME type and derives a referer origin. resolvePlayable tries the primary URL
 * and then the fallbacks, calling sniff on each. sniff sends a ranged GET, retries without Range
 * on 416, 405 or 400, and passes the response to parseSniffResponse. The parser tests text markers
 * before binary signatures, so a playlist or an error page is recognised ahead of any container
 * magic. No state is shared between calls.
 */
package com.example.tviptv.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Утилиты для TV-воспроизведения: пре-проба URL ([sniff], [resolvePlayable]),
 * определение MIME-типа ([guessMimeType]) и деривация Referer ([deriveReferer]).
 */
object PlaybackSupport {

  /**
   * HTML_ERROR and JSON_ERROR mark bodies that look like a web page or an API reply rather than
   * media, and resolvePlayable treats both as hard errors.
   */
  enum class Kind { HLS, DASH, SMOOTH, TS, MP4, MKV, UNKNOWN, HTML_ERROR, JSON_ERROR }

  /**
   * httpCode is -1 when the probe threw, and hint then holds the exception text; for the two error
   * kinds hint holds up to 160 characters of the body.
   */
  data class SniffResult(
      val kind: Kind,
      val finalUrl: String,
      val httpCode: Int,
      val hint: String? = null,
  )

  /** Возвращает `scheme://host/` для `url` или null, если URL не разбирается. */
  fun deriveReferer(url: String): String? =
      runCatching {
            val u = url.toHttpUrlOrNull() ?: return@runCatching null
            "${u.scheme}://${u.host}/"
          }
          .getOrNull()

  /**
   * A sniffed media kind always wins, and the URL substrings are consulted only for UNKNOWN or the
   * error kinds.
   */
  fun guessMimeType(url: String, sniff: Kind): String? {
    val lower = url.lowercase()
    return when (sniff) {
      Kind.HLS -> "application/x-mpegURL"
      Kind.DASH -> "application/dash+xml"
      Kind.SMOOTH -> "application/vnd.ms-sstr+xml"
      Kind.TS -> "video/mp2t"
      Kind.MP4 -> "video/mp4"
      Kind.MKV -> "video/x-matroska"
      else ->
          when {
            // Checks run top to bottom and the first match wins, so a URL containing both ".m3u8"
            // and ".ts" maps to HLS.
            lower.contains(".m3u8") -> "application/x-mpegURL"
            lower.contains(".mpd") -> "application/dash+xml"
            lower.contains(".ism") || lower.contains(".isml") ->
                "application/vnd.ms-sstr+xml"
            lower.contains(".ts") -> "video/mp2t"
            lower.contains(".mp4") -> "video/mp4"
            lower.contains(".mkv") -> "video/x-matroska"
            else -> null
          }
    }
  }

  internal fun parseSniffResponse(r: okhttp3.Response): SniffResult {
    val finalUrl = r.request.url.toString()
    val code = r.code
    val body: ByteArray =
        try {
          // peekBody copies at most 4096 bytes without consuming the response, so the caller's use
          // block can still close it; a failed read gives an empty body, which ends as UNKNOWN.
          r.peekBody(4096).bytes()
        } catch (_: Throwable) {
          ByteArray(0)
        }
    // Only the first 256 bytes are decoded for the text tests; malformed UTF-8 is replaced rather
    // than thrown.
    val headStr =
        runCatching { String(body.take(256).toByteArray(), Charsets.UTF_8) }.getOrDefault("")
    val trimmed = headStr.trimStart().removePrefix("\uFEFF").trimStart()

    val kind: Kind =
        when {
          startsWithAscii(body, "#EXTM3U") -> Kind.HLS
          trimmed.startsWith("#EXTM3U", ignoreCase = true) -> Kind.HLS
          trimmed.startsWith("<?xml", ignoreCase = true) &&
              trimmed.contains("<MPD", ignoreCase = true) -> Kind.DASH
          trimmed.contains("SmoothStreamingMedia", ignoreCase = true) -> Kind.SMOOTH
          trimmed.startsWith("<!doctype", ignoreCase = true) ||
              trimmed.startsWith("<html", ignoreCase = true) -> Kind.HTML_ERROR
          // Any body starting with a brace or bracket counts as an error, even with a 2xx status.
          trimmed.startsWith("{") || trimmed.startsWith("[") -> Kind.JSON_ERROR
          // ISO BMFF: "ftyp" по смещению 4
          body.size >= 8 &&
              body[4].toInt() == 'f'.code &&
              body[5].toInt() == 't'.code &&
              body[6].toInt() == 'y'.code &&
              body[7].toInt() == 'p'.code -> Kind.MP4
          startsWithEbml(body) -> Kind.MKV
          // MPEG-TS: sync-байт 0x47 в начале каждого 188-байтного пакета
          body.isNotEmpty() &&
              body[0].toInt().and(0xFF) == 0x47 &&
              (body.size < 189 || body[188].toInt().and(0xFF) == 0x47) -> Kind.TS
          else -> Kind.UNKNOWN
        }

    val hint =
        when (kind) {
          Kind.HTML_ERROR, Kind.JSON_ERROR -> trimmed.take(160)
          else -> null
        }
    return SniffResult(kind, finalUrl, code, hint)
  }

  private fun startsWithAscii(bytes: ByteArray, magic: String): Boolean {
    val m = magic.toByteArray(Charsets.UTF_8)
    if (bytes.size < m.size) return false
    return bytes.sliceArray(m.indices).contentEquals(m)
  }

  private fun startsWithEbml(bytes: ByteArray): Boolean =
      bytes.size >= 4 &&
          bytes[0].toInt().and(0xFF) == 0x1A &&
          bytes[1].toInt().and(0xFF) == 0x45 &&
          bytes[2].toInt().and(0xFF) == 0xDF &&
          bytes[3].toInt().and(0xFF) == 0xA3

  /**
   * Пробует URL запросом с Range (первые 4096 байт); при HTTP 416/405/400
   * повторяет запрос без Range.
   */
  suspend fun sniff(
      client: OkHttpClient,
      url: String,
      headers: Map<String, String> = emptyMap(),
  ): SniffResult =
      withContext(Dispatchers.IO) {
        // Caller headers are applied last and header() replaces existing values, so they can
        // override Accept, Range or the identity encoding that keeps signature bytes uncompressed.
        fun req(range: Boolean): Request =
            Request.Builder()
                .url(url)
                .header("Accept", "*/*")
                .header("Accept-Encoding", "identity")
                .apply { if (range) header("Range", "bytes=0-4095") }
                .apply { headers.forEach { (k, v) -> header(k, v) } }
                .build()

        // Codes other than the three retry codes, for example 206 or 404, are parsed from the
        // ranged response itself.
        client.newCall(req(true)).execute().use { r1 ->
          if (r1.code == 416 || r1.code == 405 || r1.code == 400) {
            client.newCall(req(false)).execute().use { r2 -> return@withContext parseSniffResponse(r2) }
          }
          return@withContext parseSniffResponse(r1)
        }
      }

  /**
   * Пробует первичную ссылку, затем запасные (без пустых и повторов первичной)
   * и возвращает первую, не давшую "жёсткой" ошибки. Иначе возвращает лучшую
   * из найденных ошибок или UNKNOWN для первичной ссылки.
   *
   * "Жёсткая" ошибка — это вид HTML/JSON ошибки, отсутствие HTTP-кода
   * (код <= 0) или HTTP-статус >= 400.
   */
  suspend fun resolvePlayable(
      client: OkHttpClient,
      primaryUrl: String,
      headers: Map<String, String> = emptyMap(),
      fallbacks: List<String> = emptyList(),
  ): SniffResult {
    val all = buildList {
      add(primaryUrl)
      fallbacks.forEach { u ->
        val t = u.trim()
        // Fallbacks are trimmed, and blanks and copies of the primary are dropped, but repeats
        // among the fallbacks are kept.
        if (t.isNotBlank() && t != primaryUrl) add(t)
      }
    }
    var best: SniffResult? = null
    for (u in all) {
      // Any thrown error becomes an UNKNOWN result with code -1, so the loop moves on to the next
      // URL.
      val res =
          runCatching { sniff(client, u, headers) }
              .getOrElse { e ->
                SniffResult(Kind.UNKNOWN, u, -1, (e.message ?: e.javaClass.simpleName).take(160))
              }
      val hardError =
          res.kind == Kind.HTML_ERROR ||
              res.kind == Kind.JSON_ERROR ||
              res.httpCode >= 400 ||
              res.httpCode <= 0
      // The first non-hard result is returned at once; a 200 with kind UNKNOWN counts as playable.
      if (!hardError) return res
      // An error kind replaces UNKNOWN, and a real HTTP code replaces a failed connection. For
      // example, if the primary throws (-1) and a fallback returns a 404 HTML page, the fallback
      // is kept.
      if (best == null ||
          (best.kind == Kind.UNKNOWN &&
              (res.kind == Kind.HTML_ERROR || res.kind == Kind.JSON_ERROR)) ||
          (best.httpCode <= 0 && res.httpCode > 0)) {
        best = res
      }
    }
    return best ?: SniffResult(Kind.UNKNOWN, primaryUrl, -1)
  }
}
