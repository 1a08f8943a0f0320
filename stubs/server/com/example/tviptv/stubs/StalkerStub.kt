// Stand-in for a Stalker (Ministra) middleware portal: the JSON portal requests (handshake,
// profile, genres and categories, channel and VOD lists, create_link), served from a data folder
// on a loopback port, with MAC and token checks. Not the real service.
package com.example.tviptv.stubs

import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Data folder: stalker.json: {"macs": ["00:1A:79:..."], "genres": [{id, title}], "channels":
 * [{id, name, number, tv_genre_id, logo}], "vod_categories": [{id, title}], "vod": [{id, name,
 * category_id, year, screenshot_uri}], "series_categories": [...], "series": [...]}. Requests go to
 * any path ending in portal.php or load.php.
 */
class StalkerStub(private val data: File) : Dispatcher() {
    /** token -> MAC it was issued for. */
    private val tokens = ConcurrentHashMap<String, String>()
    private val db get() = File(data, "stalker.json").takeIf { it.isFile }?.let { JSONObject(it.readText()) } ?: JSONObject()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
        val path = url.encodedPath
        if (path.contains("/play/")) return playback(url.pathSegments.last())
        if (!path.endsWith("portal.php") && !path.endsWith("load.php")) return MockResponse().setResponseCode(404)
        val db = db
        val mac = cookie(request, "mac")?.let { java.net.URLDecoder.decode(it, "UTF-8") }?.uppercase()
        val allowed = db.optJSONArray("macs")?.let { a -> (0 until a.length()).map { a.getString(it).uppercase() } }.orEmpty()
        if (mac == null || mac !in allowed) {
            // Portals answer an unknown MAC with an authorization failure in the js body.
            return js(JSONObject().put("status", 0).put("msg", "Unknown device: access denied"), 200)
        }
        val type = url.queryParameter("type")
        val action = url.queryParameter("action")
        if (type == "stb" && action == "handshake") {
            val token = UUID.randomUUID().toString().replace("-", "").uppercase()
            tokens[token] = mac
            return js(JSONObject().put("token", token).put("random", token.take(8).lowercase()))
        }
        val token = request.getHeader("Authorization")?.removePrefix("Bearer")?.trim()
        if (token == null || tokens[token] != mac) {
            return MockResponse().setResponseCode(200).setBody("Authorization failed.")
        }
        val page = url.queryParameter("p")?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        // Profile and account answers carry fixed values (the MAC as name, an empty phone,
        // end_date "unlimited"), where a portal returns the subscriber's own account data.
        return when (type to action) {
            "stb" to "get_profile" -> js(JSONObject().put("id", allowed.indexOf(mac) + 1).put("mac", mac).put("status", 0).put("name", mac))
            "account_info" to "get_main_info" -> js(JSONObject().put("mac", mac).put("phone", "").put("end_date", "unlimited"))
            "itv" to "get_genres" -> js(withAll(db.optJSONArray("genres")))
            "itv" to "get_all_channels" -> js(JSONObject().put("total_items", list(db, "channels").size).put("max_page_items", list(db, "channels").size)
                .put("data", JSONArray(list(db, "channels").map { channel(it) })))
            "itv" to "get_ordered_list" -> paged(list(db, "channels").filter { matches(it, "tv_genre_id", url.queryParameter("genre")) }.map { channel(it) }, page)
            "vod" to "get_categories" -> js(withAll(db.optJSONArray("vod_categories")))
            "series" to "get_categories" -> js(withAll(db.optJSONArray("series_categories")))
            "vod" to "get_ordered_list" -> paged(list(db, "vod").filter { matches(it, "category_id", url.queryParameter("category")) }.map { vod(it, "vod") }, page)
            "series" to "get_ordered_list" -> paged(list(db, "series").filter { matches(it, "category_id", url.queryParameter("category")) }.map { vod(it, "series") }, page)
            "itv" to "create_link", "vod" to "create_link", "series" to "create_link" -> {
                val cmd = url.queryParameter("cmd").orEmpty()
                // The id is just the last run of digits in cmd and is not looked up in the
                // catalog, so any cmd holding a digit gets a link, where a portal resolves the cmd
                // to its own stream.
                val id = Regex("(\\d+)").findAll(cmd).lastOrNull()?.value
                    ?: return js(JSONObject().put("cmd", "").put("error", "nothing_to_play"))
                val base = url.newBuilder().encodedPath("/play/").query(null).build().toString()
                js(JSONObject().put("id", id).put("cmd", "ffmpeg ${base}${type}_$id.m3u8?token=$token"))
            }
            else -> js(JSONArray())
        }
    }

    private fun list(db: JSONObject, name: String): List<JSONObject> {
        val a = db.optJSONArray(name) ?: return emptyList()
        return (0 until a.length()).map { a.getJSONObject(it) }
    }

    private fun matches(item: JSONObject, field: String, wanted: String?) =
        wanted.isNullOrBlank() || wanted == "*" || item.optString(field) == wanted

    private fun withAll(categories: JSONArray?): JSONArray {
        val out = JSONArray().put(JSONObject().put("id", "*").put("title", "All"))
        if (categories != null) for (i in 0 until categories.length()) out.put(categories.get(i))
        return out
    }

    private fun channel(c: JSONObject) = JSONObject(c.toString())
        .put("cmd", "ffrt http://localhost/ch/${c.optString("id")}")
        .put("number", c.optString("number", c.optString("id")))

    private fun vod(v: JSONObject, kind: String) = JSONObject(v.toString())
        .put("cmd", JSONObject().put("type", kind).put("stream_id", v.optString("id")).toString())

    private fun paged(items: List<JSONObject>, page: Int): MockResponse {
        val data = JSONArray()
        items.drop((page - 1) * PAGE_SIZE).take(PAGE_SIZE).forEach { data.put(it) }
        return js(JSONObject().put("total_items", items.size).put("max_page_items", PAGE_SIZE).put("selected_item", 0)
            .put("cur_page", page).put("data", data))
    }

    private fun playback(name: String): MockResponse {
        if (!name.endsWith(".m3u8")) {
            return MockResponse().setHeader("Content-Type", "video/mp2t")
                .setBody(okio.Buffer().write(XtreamStub.segmentBytes(name.substringBefore('.'), 0)))
        }
        val id = name.removeSuffix(".m3u8")
        // Every played item is a finished playlist of one two-second segment, not a running
        // channel or a full film as a portal would serve.
        val body = "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2.0,\n${id}_0.ts\n#EXT-X-ENDLIST\n"
        return MockResponse().setHeader("Content-Type", "application/vnd.apple.mpegurl").setBody(body)
    }

    private fun cookie(request: RecordedRequest, name: String): String? =
        request.getHeader("Cookie")?.split(';')?.map { it.trim() }
            ?.firstOrNull { it.startsWith("$name=") }?.substringAfter('=')

    private fun js(value: Any, code: Int = 200) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json")
            .setBody(JSONObject().put("js", value).toString())

    companion object {
        const val PAGE_SIZE = 14
    }
}
