/*
 * Points TmdbClient at a local MockWebServer through a system property before each test, then
 * clears the property and calls TmdbClient.reset after it. The tests check the request path
 * Retrofit builds and how the JSON is parsed into pages, results, years and media types.
 */
package com.example.tviptv.tmdb

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test

class TmdbClientTest {

    private lateinit var server: MockWebServer

    @Before
    fun setUp() {
        server = MockWebServer()
        server.start()
        // The base is given as "/3" without a trailing slash, yet the expected paths below begin
        // with "/3/".
        System.setProperty(TmdbClient.BASE_URL_PROPERTY, server.url("/3").toString())
    }

    @After
    fun tearDown() {
        System.clearProperty(TmdbClient.BASE_URL_PROPERTY)
        TmdbClient.reset()
        server.shutdown()
    }

    @Test
    fun baseUrlDefaultsToPublicApi() {
        System.clearProperty(TmdbClient.BASE_URL_PROPERTY)
        // Without the property, baseUrl returns the public API address with a trailing slash.
        assertEquals("https://api.themoviedb.org/3/", TmdbClient.baseUrl())
    }

    @Test
    fun moviePageIsParsedAndKindInferred() = runBlocking {
        server.enqueue(
            MockResponse().setBody(
                """{"page":2,"total_pages":9,"results":[
                  {"id":550,"title":"Fight Club","release_date":"1999-10-15","vote_average":8.4,"poster_path":"/p.jpg"},
                  {"id":1399,"name":"Game of Thrones","first_air_date":"2011-04-17"},
                  {"id":7,"title":"X","media_type":"tv"}
                ]}"""
            )
        )
        val page = TmdbClient.api.moviePopular("key", "en-US", 2)
        val request = server.takeRequest()
        // The key, the language and the page are sent as query parameters in the order api_key,
        // language, page.
        assertEquals("/3/movie/popular?api_key=key&language=en-US&page=2", request.path)
        assertEquals(2, page.page)
        assertEquals(9, page.totalPages)
        assertEquals(3, page.results.size)
        val movie = page.results[0]
        assertEquals(550, movie.id)
        // A result with a title and no media_type is treated as "movie"; the second has name and
        // first_air_date and becomes "tv"; the third has a title, but its explicit media_type "tv"
        // is kept.
        assertEquals("movie", movie.mediaType)
        // The year is taken from release_date "1999-10-15", giving 1999, and for the tv result
        // from first_air_date, giving 2011.
        assertEquals(1999, movie.inferredYear())
        assertEquals(8.4, movie.voteAverage!!, 0.0001)
        assertEquals("/p.jpg", movie.posterPath)
        assertEquals("tv", page.results[1].mediaType)
        assertEquals(2011, page.results[1].inferredYear())
        assertEquals("tv", page.results[2].mediaType)
    }

    @Test
    fun discoverLeavesOutUnsetFilters() = runBlocking {
        server.enqueue(MockResponse().setBody("""{"results":[]}"""))
        val page = TmdbClient.api.discoverMovie(apiKey = "k", language = "de", page = 1, genreId = "28")
        val path = server.takeRequest().path!!
        // Only genreId is set, so no other filter is in the query, and sort_by=popularity.desc is
        // still appended last.
        assertEquals("/3/discover/movie?api_key=k&language=de&page=1&with_genres=28&sort_by=popularity.desc", path)
        assertEquals(0, page.results.size)
        // The body has no "page" field, so page stays null.
        assertNull(page.page)
    }

    @Test
    fun languages() = runBlocking {
        server.enqueue(MockResponse().setBody("""[{"iso_639_1":"de","english_name":"German","name":"Deutsch"}]"""))
        val languages = TmdbClient.api.languages("k")
        assertEquals("de", languages.single().code)
        assertEquals("/3/configuration/languages?api_key=k", server.takeRequest().path)
    }
}
