// Stand-in for the TMDB v3 API (genres, languages, lists, discover, search and details), served
// from a data folder on a loopback port. Not the real service.
package com.example.tviptv.stubs

import java.io.File
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Data folder: tmdb.json: {"apiKey", "genres": {"movie": [{id, name}], "tv": [...]},
 * "languages": [{iso_639_1, english_name, name}], "movie": [titles], "tv": [titles]} where a
 * title has id, title or name, genre_ids, original_language, release_date or first_air_date,
 * overview, poster_path, vote_average, popularity. Paths are under /3/.
 */
class TmdbStub(private val data: File) : Dispatcher() {
    private val db get() = File(data, "tmdb.json").takeIf { it.isFile }?.let { JSONObject(it.readText()) } ?: JSONObject()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
        val db = db
        // The same apiKey is accepted as the api_key query parameter or as a Bearer token here,
        // while TMDB expects its separate read access token in the Authorization header.
        val key = url.queryParameter("api_key")
            ?: request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
        if (key.isNullOrBlank() || key != db.optString("apiKey")) {
            return json(401, JSONObject().put("success", false).put("status_code", 7)
                .put("status_message", "Invalid API key: You must be granted a valid key."))
        }
        val path = url.encodedPath.removePrefix("/3")
        return when {
            path == "/genre/movie/list" || path == "/genre/tv/list" ->
                json(200, JSONObject().put("genres", db.optJSONObject("genres")?.optJSONArray(path.split("/")[2]) ?: JSONArray()))
            path == "/configuration/languages" -> json(200, db.optJSONArray("languages") ?: JSONArray())
            path == "/discover/movie" || path == "/discover/tv" -> {
                val type = path.substringAfterLast('/')
                // Comma and pipe both demand every listed genre here (genres.all below), while
                // TMDB reads a pipe as OR.
                val genres = url.queryParameter("with_genres")?.split(',', '|')?.mapNotNull { it.trim().toIntOrNull() }.orEmpty()
                val language = url.queryParameter("with_original_language")
                page(url.queryParameter("page"), titles(db, type).filter { t ->
                    val ids = t.optJSONArray("genre_ids")?.let { a -> (0 until a.length()).map { a.getInt(it) } }.orEmpty()
                    genres.all { it in ids } && (language.isNullOrBlank() || t.optString("original_language") == language)
                }.sortedByDescending { it.optDouble("popularity", 0.0) })
            }
            path == "/search/movie" || path == "/search/tv" -> {
                val query = url.queryParameter("query").orEmpty().lowercase().trim()
                if (query.isEmpty()) return page("1", emptyList())
                val year = url.queryParameter("year") ?: url.queryParameter("first_air_date_year")
                // Matches a case-insensitive substring of title or name and keeps file order, not
                // TMDB's ranked search.
                page(url.queryParameter("page"), titles(db, path.substringAfterLast('/')).filter { t ->
                    val name = (t.optString("title").ifEmpty { t.optString("name") }).lowercase()
                    val date = t.optString("release_date").ifEmpty { t.optString("first_air_date") }
                    name.contains(query) && (year.isNullOrBlank() || date.startsWith(year))
                })
            }
            path in LISTS -> {
                val type = if (path.startsWith("/movie")) "movie" else "tv"
                val today = java.time.LocalDate.now().toString()
                val all = titles(db, type)
                page(url.queryParameter("page"), when (path.substringAfterLast('/')) {
                    "top_rated" -> all.sortedByDescending { it.optDouble("vote_average", 0.0) }
                    "now_playing", "on_the_air" -> all.filter { date(it) <= today }.sortedByDescending { date(it) }
                    "upcoming" -> all.filter { date(it) > today }.sortedBy { date(it) }
                    else -> all.sortedByDescending { it.optDouble("popularity", 0.0) }
                })
            }
            path.startsWith("/movie/") || path.startsWith("/tv/") -> {
                val type = path.split("/")[1]
                val id = path.split("/").getOrNull(2)?.toLongOrNull()
                titles(db, type).firstOrNull { it.optLong("id") == id }?.let { json(200, it) }
                    ?: json(404, JSONObject().put("success", false).put("status_code", 34)
                        .put("status_message", "The resource you requested could not be found."))
            }
            else -> json(404, JSONObject().put("success", false).put("status_code", 34))
        }
    }

    private fun date(t: JSONObject) = t.optString("release_date").ifEmpty { t.optString("first_air_date") }

    private fun titles(db: JSONObject, type: String): List<JSONObject> {
        val list = db.optJSONArray(type) ?: return emptyList()
        return (0 until list.length()).map { list.getJSONObject(it) }
    }

    private fun page(pageParam: String?, all: List<JSONObject>): MockResponse {
        // A missing or sub-1 page becomes 1 and pages have no upper limit, while TMDB answers a
        // page outside 1 to 500 with an error.
        val page = pageParam?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val results = JSONArray()
        all.drop((page - 1) * PAGE_SIZE).take(PAGE_SIZE).forEach { results.put(it) }
        val pages = (all.size + PAGE_SIZE - 1) / PAGE_SIZE
        return json(200, JSONObject().put("page", page).put("total_pages", pages).put("total_results", all.size).put("results", results))
    }

    private fun json(code: Int, body: Any) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())

    companion object {
        const val PAGE_SIZE = 20
        val LISTS = setOf(
            "/movie/popular", "/movie/top_rated", "/movie/now_playing", "/movie/upcoming",
            "/trending/tv/week", "/tv/popular", "/tv/on_the_air", "/tv/top_rated",
        )
    }
}
