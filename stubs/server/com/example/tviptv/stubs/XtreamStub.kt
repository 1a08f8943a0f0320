// Stand-in for an Xtream Codes provider panel (player_api.php, xmltv.php, catch-up and the
// stream URLs), served from a data folder on a loopback port. Not the real service.
package com.example.tviptv.stubs

import java.io.File
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Data folder: account.json ({"username","password","status","exp_date","max_connections"}),
 * live_categories.json, vod_categories.json, series_categories.json, live_streams.json,
 * vod_streams.json, series.json (arrays as the panel sends them), series_info.json (object keyed
 * by series_id), epg.json (object keyed by stream_id: arrays of listings with start/stop epoch
 * seconds), xmltv.xml. Missing files read as empty.
 */
class XtreamStub(private val data: File) : Dispatcher() {

    private fun text(name: String): String? = File(data, name).takeIf { it.isFile }?.readText()
    private fun array(name: String) = text(name)?.let { JSONArray(it) } ?: JSONArray()
    private fun obj(name: String) = text(name)?.let { JSONObject(it) } ?: JSONObject()
    private val account get() = obj("account.json")

    private fun authorized(user: String?, pass: String?): Boolean =
        user != null && user == account.optString("username") && pass == account.optString("password") &&
            account.optString("status", "Active") == "Active"

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
        val segments = url.pathSegments.filter { it.isNotEmpty() }
        return when {
            segments.lastOrNull() == "player_api.php" -> playerApi(url)
            segments.lastOrNull() == "xmltv.php" ->
                if (!authorized(url.queryParameter("username"), url.queryParameter("password"))) forbidden()
                else MockResponse().setHeader("Content-Type", "application/xml").setBody(text("xmltv.xml") ?: "<tv></tv>")
            segments.lastOrNull() == "timeshift.php" -> timeshift(url)
            segments.size >= 4 && segments[0] in STREAM_KINDS -> stream(segments)
            segments.size >= 6 && segments[0] == "timeshift" -> stream(segments)
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun playerApi(url: HttpUrl): MockResponse {
        val user = url.queryParameter("username")
        val pass = url.queryParameter("password")
        if (!authorized(user, pass)) {
            // A panel answers a wrong login with auth 0 (no categories or streams).
            return json(JSONObject().put("user_info", JSONObject().put("auth", 0)).toString())
        }
        val category = url.queryParameter("category_id")
        return when (val action = url.queryParameter("action")) {
            null, "" -> json(loginInfo(url, user!!, pass!!).toString())
            "get_live_categories" -> json(array("live_categories.json").toString())
            "get_vod_categories" -> json(array("vod_categories.json").toString())
            "get_series_categories" -> json(array("series_categories.json").toString())
            "get_live_streams" -> json(filter(array("live_streams.json"), category).toString())
            "get_vod_streams" -> json(filter(array("vod_streams.json"), category).toString())
            "get_series" -> json(filter(array("series.json"), category).toString())
            "get_series_info" -> {
                val info = obj("series_info.json").optJSONObject(url.queryParameter("series_id") ?: "")
                json((info ?: JSONObject().put("episodes", JSONObject())).toString())
            }
            "get_short_epg", "get_simple_data_table" -> {
                val listings = obj("epg.json").optJSONArray(url.queryParameter("stream_id") ?: "") ?: JSONArray()
                val limit = url.queryParameter("limit")?.toIntOrNull()
                val now = System.currentTimeMillis() / 1000
                val out = JSONArray()
                for (i in 0 until listings.length()) {
                    val item = listings.getJSONObject(i)
                    val start = item.optLong("start_timestamp", item.optLong("start"))
                    val stop = item.optLong("stop_timestamp", item.optLong("stop"))
                    if (action == "get_short_epg" && stop < now) continue
                    if (limit != null && out.length() >= limit) break
                    out.put(
                        JSONObject()
                            .put("title", base64(item.optString("title")))
                            .put("description", base64(item.optString("description")))
                            .put("start_timestamp", start.toString())
                            .put("stop_timestamp", stop.toString())
                            .put("start", EPG_TIME.format(java.util.Date(start * 1000)))
                            .put("end", EPG_TIME.format(java.util.Date(stop * 1000)))
                    )
                }
                json(JSONObject().put("epg_listings", out).toString())
            }
            else -> json("[]")
        }
    }

    /**
     * active_cons is always "0" and timezone always "UTC" here, where a panel reports its live
     * connection count and its own time zone.
     */
    private fun loginInfo(url: HttpUrl, user: String, pass: String) = JSONObject()
        .put(
            "user_info", JSONObject()
                .put("username", user).put("password", pass).put("auth", 1)
                .put("status", account.optString("status", "Active"))
                .put("exp_date", account.opt("exp_date")?.toString() ?: JSONObject.NULL)
                .put("max_connections", account.optString("max_connections", "1"))
                .put("active_cons", "0")
                .put("allowed_output_formats", JSONArray(listOf("m3u8", "ts")))
        )
        .put(
            "server_info", JSONObject()
                .put("url", url.host).put("port", url.port.toString())
                .put("server_protocol", url.scheme)
                .put("timestamp_now", System.currentTimeMillis() / 1000)
                .put("timezone", "UTC")
        )

    private fun filter(items: JSONArray, category: String?): JSONArray {
        if (category.isNullOrEmpty()) return items
        val out = JSONArray()
        for (i in 0 until items.length()) {
            val item = items.getJSONObject(i)
            if (item.optString("category_id") == category) out.put(item)
        }
        return out
    }

    private fun timeshift(url: HttpUrl): MockResponse {
        if (!authorized(url.queryParameter("username"), url.queryParameter("password"))) return forbidden()
        val stream = url.queryParameter("stream") ?: return MockResponse().setResponseCode(400)
        if (!streamExists("live_streams.json", stream)) return MockResponse().setResponseCode(404)
        // The archive as one MPEG-TS stream.
        val body = Buffer()
        // The start and duration query parameters are never read, so every archive request gets
        // the same SEGMENTS segments, while a panel cuts the archive to the requested window.
        for (i in 0 until SEGMENTS) body.write(segmentBytes(stream, i))
        return MockResponse().setHeader("Content-Type", "video/mp2t").setBody(body)
    }

    /**
     * /{kind}/{user}/{pass}/{id}.{ext} and /timeshift/{user}/{pass}/{minutes}/{start}/{id}.{ext}: an
     * HLS playlist (m3u8) or the media bytes; the playlist's segments lie below it.
     */
    private fun stream(segments: List<String>): MockResponse {
        val kind = segments[0]
        if (!authorized(segments[1], segments[2])) return forbidden()
        val last = segments.last()
        // In timeshift paths the minutes and start segments are skipped and only the id is used,
        // so playback does not begin at the requested time as it would on a panel.
        val idIndex = if (kind == "timeshift") 5 else 3
        val idPart = segments[idIndex].substringBefore('.')
        val catalog = when (kind) {
            "movie" -> "vod_streams.json"
            "series" -> null
            else -> "live_streams.json"
        }
        if (catalog != null && !streamExists(catalog, idPart)) return MockResponse().setResponseCode(404)
        if (last.startsWith("seg") && last.endsWith(".ts")) {
            val index = last.removePrefix("seg").removeSuffix(".ts").toIntOrNull() ?: return MockResponse().setResponseCode(404)
            return MockResponse().setHeader("Content-Type", "video/mp2t").setBody(Buffer().write(segmentBytes(idPart, index)))
        }
        return if (segments.size == idIndex + 1 && last.endsWith(".m3u8")) {
            playlist("/" + segments.subList(0, idIndex).joinToString("/") + "/$idPart", SEGMENTS)
        } else if (segments.size == idIndex + 1 && (kind == "movie" || kind == "series")) {
            // A movie or episode file: a second of silent PCM WAV, media that this build can play.
            MockResponse().setHeader("Content-Type", "audio/wav").setBody(Buffer().write(wavBytes()))
        } else if (segments.size == idIndex + 1) {
            // A live channel asked for as a plain file returns one two-second segment and ends,
            // where a panel keeps the stream running.
            MockResponse().setHeader("Content-Type", "video/mp2t").setBody(Buffer().write(segmentBytes(idPart, 0)))
        } else {
            MockResponse().setResponseCode(404)
        }
    }

    private fun streamExists(file: String, id: String): Boolean {
        val items = array(file)
        for (i in 0 until items.length()) if (items.getJSONObject(i).optString("stream_id") == id) return true
        return false
    }

    private fun playlist(base: String, count: Int): MockResponse {
        val body = buildString {
            append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n")
            for (i in 0 until count) append("#EXTINF:2.0,\n$base/seg$i.ts\n")
            // EXT-X-ENDLIST makes even a live channel a finished three-segment playlist, while a
            // live HLS playlist leaves that tag out and keeps adding segments.
            append("#EXT-X-ENDLIST\n")
        }
        return MockResponse().setHeader("Content-Type", "application/vnd.apple.mpegurl").setBody(body)
    }

    private fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)
    private fun forbidden() = MockResponse().setResponseCode(403).setBody("Forbidden")

    companion object {
        val STREAM_KINDS = setOf("live", "movie", "series")
        const val SEGMENTS = 3
        private val EPG_TIME = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.ROOT)
            .apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }

        fun base64(value: String): String =
            java.util.Base64.getEncoder().encodeToString(value.toByteArray(Charsets.UTF_8))

        /** A second of silent 16-bit mono PCM as a WAV file. */
        fun wavBytes(rate: Int = 8000): ByteArray {
            val data = rate * 2
            val header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".toByteArray()).putInt(36 + data).put("WAVE".toByteArray())
                .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2)
                .putShort(2).putShort(16).put("data".toByteArray()).putInt(data)
            return header.array() + ByteArray(data)
        }

        /**
         * Two seconds of MPEG-TS (188-byte packets): the PAT, a PMT with an ID3 metadata stream and
         * two audio streams, an empty ID3 tag at each second of the segment, an audio frame on each
         * audio stream, and null packets whose payload names the stream and segment. Continuity
         * counters and timestamps run on from segment to segment.
         */
        fun segmentBytes(id: String, index: Int, second: String = "deu"): ByteArray {
            val out = java.io.ByteArrayOutputStream()
            fun packet(pid: Int, start: Boolean, counter: Int, payload: ByteArray) {
                val packet = ByteArray(188) { 0xFF.toByte() }
                packet[0] = 0x47
                packet[1] = ((if (start) 0x40 else 0) or (pid shr 8)).toByte()
                packet[2] = pid.toByte()
                packet[3] = (0x10 or (counter and 0x0F)).toByte()
                payload.copyInto(packet, 4)
                out.write(packet)
            }
            fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }
            // A PSI section after its pointer field, with the MPEG-2 CRC32 at its end.
            fun section(vararg values: Int): ByteArray {
                var crc = -1
                for (value in values) {
                    crc = crc xor (value shl 24)
                    repeat(8) { crc = if (crc < 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1 }
                }
                return bytes(0, *values, crc ushr 24, (crc shr 16) and 0xFF, (crc shr 8) and 0xFF, crc and 0xFF)
            }
            packet(0, true, index, section(0x00, 0xB0, 0x0D, 0x00, 0x01, 0xC1, 0x00, 0x00, 0x00, 0x01, 0xF0, 0x00))
            // The ID3 stream, and MPEG-1 audio in English and [second], German unless given (ISO 639 language descriptors).
            packet(PMT_PID, true, index, section(
                0x02, 0xB0, 0x28, 0x00, 0x01, 0xC1, 0x00, 0x00, 0xE1, 0x01, 0xF0, 0x00, 0x15, 0xE1, 0x01, 0xF0, 0x00,
                0x03, 0xE1, 0x02, 0xF0, 0x06, 0x0A, 0x04, 'e'.code, 'n'.code, 'g'.code, 0,
                0x03, 0xE1, 0x03, 0xF0, 0x06, 0x0A, 0x04, second[0].code, second[1].code, second[2].code, 0,
            ))
            fun pts(seconds: Int): IntArray {
                val pts = 90_000L * (seconds + 1)
                return intArrayOf(
                    0x21 or ((pts shr 29).toInt() and 0x0E), (pts shr 22).toInt() and 0xFF,
                    ((pts shr 14).toInt() and 0xFE) or 1, (pts shr 7).toInt() and 0xFF, ((pts shl 1).toInt() and 0xFE) or 1,
                )
            }
            for (second in 0..1) {
                val header = bytes(0x00, 0x00, 0x01, 0xBD, 0x00, 0x12, 0x84, 0x80, 0x05, *pts(2 * index + second))
                packet(ID3_PID, true, 2 * index + second, header + "ID3".toByteArray() + bytes(4, 0, 0, 0, 0, 0, 0))
            }
            // One silent MPEG-1 Layer II frame (32 kbit/s, 48 kHz, mono: 96 bytes) on each audio stream.
            for (stream in 0..1) {
                val header = bytes(0x00, 0x00, 0x01, 0xC0 + stream, 0x00, 0x68, 0x80, 0x80, 0x05, *pts(2 * index))
                packet(ID3_PID + 1 + stream, true, index, header + bytes(0xFF, 0xFD, 0x14, 0xC0) + ByteArray(92))
            }
            val label = "stream $id segment $index".toByteArray()
            repeat(8) { packet(0x1FFF, false, it, label) }
            return out.toByteArray()
        }

        private const val PMT_PID = 0x1000
        private const val ID3_PID = 0x0101
    }
}
