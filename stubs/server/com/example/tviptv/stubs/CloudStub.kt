// Stand-in for the app's cloud API (cloud/IptvCloudApi: discovery, media resolve, subtitles,
// device heartbeat, app update), served from a data folder on a loopback port. Not the real service.
package com.example.tviptv.stubs

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Data folder: app.json ({"appKey", "version", "update": {versionCode, versionName, notes,
 * sha256, sizeBytes}}), rails.json ({"movie": [{key, title, items: [...]}], "series": [...]}),
 * titles.json (array of {title, type, year, tmdbId, imdbId, overview, poster, rating, genres}),
 * subtitles.json (array of {id, title, language, format, body}). Paths are under /api/v1/.
 */
class CloudStub(private val data: File) : Dispatcher() {
    /** installationId -> last heartbeat (ms). */
    val heartbeats = ConcurrentHashMap<String, Long>()

    private fun obj(name: String) = File(data, name).takeIf { it.isFile }?.let { JSONObject(it.readText()) } ?: JSONObject()
    private fun array(name: String) = File(data, name).takeIf { it.isFile }?.let { JSONArray(it.readText()) } ?: JSONArray()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
        val path = url.encodedPath.removePrefix("/api/v1")
        if (path.startsWith("/subtitles/file/")) return subtitleFile(path.removePrefix("/subtitles/file/"))
        if (request.getHeader("X-App-Key") != obj("app.json").optString("appKey")) {
            return json(401, JSONObject().put("ok", false).put("error", "unauthorized").put("message", "Invalid app key"))
        }
        val body = request.body.readUtf8().takeIf { it.isNotBlank() }?.let { JSONObject(it) } ?: JSONObject()
        val rails = obj("rails.json")
        return when {
            path == "/discovery/manifest" -> json(200, manifest(rails))
            path == "/discovery/bootstrap" -> {
                val limit = url.queryParameter("limitPerRail")?.toIntOrNull() ?: 200
                val bundles = JSONObject()
                for (type in listOf("movie", "series")) {
                    val out = JSONArray()
                    val list = rails.optJSONArray(type) ?: JSONArray()
                    for (i in 0 until list.length()) {
                        val rail = list.getJSONObject(i)
                        val items = limited(rail.optJSONArray("items"), limit, 0, rail.getString("key"))
                        out.put(JSONObject().put("key", rail.getString("key")).put("title", rail.optString("title"))
                            .put("count", items.length()).put("items", items))
                    }
                    bundles.put(type, out)
                }
                json(200, JSONObject().put("ok", true).put("cachedOnly", true).put("manifest", manifest(rails)).put("rails", bundles))
            }
            path.startsWith("/discovery/rails/") -> {
                val (type, key) = path.removePrefix("/discovery/rails/").split("/", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                val rail = findRail(rails, type, key)
                    ?: return json(404, JSONObject().put("ok", false).put("error", "not_found").put("message", "No rail $type/$key"))
                val items = limited(rail.optJSONArray("items"), url.queryParameter("limit")?.toIntOrNull() ?: 200, 0, key)
                json(200, JSONObject().put("ok", true).put("mediaType", type).put("railKey", key).put("count", items.length()).put("items", items))
            }
            path == "/discovery/items" -> {
                val type = url.queryParameter("mediaType") ?: "movie"
                val all = JSONArray()
                val seen = HashSet<String>()
                val list = rails.optJSONArray(type) ?: JSONArray()
                for (i in 0 until list.length()) {
                    val rail = list.getJSONObject(i)
                    val items = rail.optJSONArray("items") ?: JSONArray()
                    for (j in 0 until items.length()) {
                        val item = JSONObject(items.getJSONObject(j).toString())
                            .put("railKey", rail.getString("key")).put("position", j)
                        if (seen.add(item.optString("tmdbId", item.optString("title")))) all.put(item)
                    }
                }
                val limit = url.queryParameter("limit")?.toIntOrNull() ?: 500
                val offset = url.queryParameter("offset")?.toIntOrNull() ?: 0
                val page = limited(all, limit, offset)
                json(200, JSONObject().put("ok", true).put("mediaType", type).put("total", all.length())
                    .put("count", page.length()).put("rowCount", page.length()).put("limit", limit).put("offset", offset)
                    .put("nextOffset", offset + page.length()).put("hasMore", offset + page.length() < all.length()).put("items", page))
            }
            path == "/media/resolve" -> json(200, resolve(body.optString("providerTitle"), body.optString("type", "movie"), body.opt("year") as? Int))
            path == "/media/resolve-batch" -> {
                val items = body.optJSONArray("items") ?: JSONArray()
                val max = body.optInt("maxItems", 40)
                val out = JSONArray()
                var resolved = 0
                for (i in 0 until minOf(items.length(), max)) {
                    val item = items.getJSONObject(i)
                    val hit = resolve(item.optString("providerTitle"), item.optString("type", body.optString("defaultType", "movie")), item.opt("year") as? Int)
                    if (hit.optBoolean("ok")) resolved++
                    hit.put("localId", item.opt("localId")).put("providerStreamId", item.opt("providerStreamId"))
                    out.put(hit)
                }
                json(200, JSONObject().put("ok", true).put("received", items.length()).put("resolved", resolved)
                    .put("failed", out.length() - resolved).put("items", out))
            }
            path == "/subtitles/search" -> {
                val title = normalize(body.optString("providerTitle"))
                val langs = body.optJSONArray("languages")?.let { l -> (0 until l.length()).map { l.getString(it) } }
                val subs = array("subtitles.json")
                val out = JSONArray()
                for (i in 0 until subs.length()) {
                    val s = subs.getJSONObject(i)
                    if (normalize(s.optString("title")) != title) continue
                    if (langs != null && s.optString("language") !in langs) continue
                    out.put(JSONObject().put("id", s.getString("id")).put("source", "stub").put("language", s.optString("language"))
                        .put("name", s.optString("title") + "." + s.optString("language") + "." + s.optString("format", "srt"))
                        .put("title", s.optString("title")).put("format", s.optString("format", "srt"))
                        .put("downloadUrl", url.newBuilder().encodedPath("/api/v1/subtitles/file/" + s.getString("id")).query(null).build().toString()))
                }
                json(200, JSONObject().put("ok", true).put("title", body.optString("providerTitle")).put("subtitles", out))
            }
            path == "/devices/heartbeat" -> {
                val id = body.optString("installationId")
                if (id.isBlank()) return json(400, JSONObject().put("ok", false).put("error", "bad_request").put("message", "installationId is required"))
                val now = System.currentTimeMillis()
                heartbeats[id] = now
                json(200, JSONObject().put("ok", true).put("onlineUsers", heartbeats.values.count { now - it <= 120_000 })
                    .put("installedDevices", heartbeats.size).put("onlineWindowSeconds", 120).put("generatedAt", now / 1000))
            }
            path == "/app/update" -> {
                val current = url.queryParameter("currentVersionCode")?.toLongOrNull() ?: 0
                val update = obj("app.json").optJSONObject("update") ?: JSONObject()
                val code = update.optLong("versionCode")
                val out = JSONObject().put("ok", true).put("currentVersionCode", current).put("available", code > current)
                if (code > current) {
                    out.put("versionCode", code).put("versionName", update.optString("versionName")).put("notes", update.optString("notes"))
                        .put("sha256", update.optString("sha256")).put("sizeBytes", update.optLong("sizeBytes"))
                        .put("downloadUrl", update.optString("downloadUrl")).put("publishedAt", update.optLong("publishedAt"))
                }
                json(200, out)
            }
            else -> json(404, JSONObject().put("ok", false).put("error", "not_found"))
        }
    }

    private fun manifest(rails: JSONObject): JSONObject {
        val info = JSONObject()
        for (type in listOf("movie", "series")) {
            val out = JSONArray()
            val list = rails.optJSONArray(type) ?: JSONArray()
            for (i in 0 until list.length()) {
                val r = list.getJSONObject(i)
                out.put(JSONObject().put("key", r.getString("key")).put("title", r.optString("title"))
                    .put("count", r.optJSONArray("items")?.length() ?: 0))
            }
            info.put(type, out)
        }
        val version = obj("app.json").optString("version", "1")
        return JSONObject().put("ok", true).put("mode", "cached").put("version", version)
            .put("movieVersion", version).put("seriesVersion", version).put("rails", info)
    }

    private fun findRail(rails: JSONObject, type: String, key: String): JSONObject? {
        val list = rails.optJSONArray(type) ?: return null
        for (i in 0 until list.length()) if (list.getJSONObject(i).optString("key") == key) return list.getJSONObject(i)
        return null
    }

    /** Items [offset] until [offset] + [limit]; rail items carry their rail key and position. */
    private fun limited(items: JSONArray?, limit: Int, offset: Int, railKey: String? = null): JSONArray {
        val out = JSONArray()
        if (items == null) return out
        for (i in offset until minOf(items.length(), offset + limit)) {
            val item = items.get(i)
            out.put(if (railKey != null && item is JSONObject) JSONObject(item.toString()).put("railKey", railKey).put("position", i) else item)
        }
        return out
    }

    /** Matches a provider title ("Name (2020)", "EN - Name") to titles.json by name, type and year. */
    private fun resolve(providerTitle: String, type: String, year: Int?): JSONObject {
        val wanted = normalize(providerTitle)
        val titles = array("titles.json")
        for (i in 0 until titles.length()) {
            val t = titles.getJSONObject(i)
            if (t.optString("type", "movie") != type || normalize(t.optString("title")) != wanted) continue
            if (year != null && t.has("year") && t.optInt("year") != year) continue
            return JSONObject(t.toString()).put("ok", true).put("providerTitle", providerTitle)
                .put("tmdbTitle", t.optString("title")).put("cached", true).put("source", "stub")
        }
        return JSONObject().put("ok", false).put("providerTitle", providerTitle).put("error", "not_found").put("message", "No match")
    }

    private fun subtitleFile(id: String): MockResponse {
        val subs = array("subtitles.json")
        for (i in 0 until subs.length()) {
            val s = subs.getJSONObject(i)
            if (s.optString("id") == id) return MockResponse().setHeader("Content-Type", "text/plain; charset=utf-8").setBody(s.optString("body"))
        }
        return MockResponse().setResponseCode(404)
    }

    private fun json(code: Int, body: JSONObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())

    companion object {
        fun normalize(title: String): String = title
            .replace(Regex("^[A-Z]{2,3}\\s*[-|:]\\s*"), "")
            .replace(Regex("\\(\\d{4}\\)"), "")
            .lowercase().replace(Regex("[^a-z0-9]+"), " ").trim()
    }
}
