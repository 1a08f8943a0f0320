/*
 * Calls the movie genres endpoint on the TMDB server from TestData through TmdbClient, with a
 * valid and a wrong API key. The base URL is set through a system property and is cleared,
 * together with TmdbClient.reset, after each test.
 */
package com.example.tviptv.tmdb

import com.example.tviptv.TestData
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import retrofit2.HttpException

/** TMDB genres through TmdbClient, against the TMDB stand-in (API key demo-key). */
class TmdbGenresTest {
    private val server = TestData.tmdb()

    @Before
    fun setUp() {
        System.setProperty(TmdbClient.BASE_URL_PROPERTY, server.url("/3/").toString())
    }

    @After
    fun tearDown() {
        System.clearProperty(TmdbClient.BASE_URL_PROPERTY)
        TmdbClient.reset()
        server.shutdown()
    }

    @Test
    fun movieGenresLoad() = runBlocking {
        val genres = TmdbClient.api.movieGenres(apiKey = "demo-key", language = "en-US").genres
        // TmdbGenre values are compared by equality, in the order the server sends them.
        assertEquals(listOf(TmdbGenre(28, "Action"), TmdbGenre(18, "Drama")), genres)
    }

    @Test
    fun wrongApiKeyFails() {
        val error = assertThrows(HttpException::class.java) {
            runBlocking { TmdbClient.api.movieGenres(apiKey = "wrong-key", language = "en-US") }
        }
        // Retrofit throws HttpException for a non-2xx response; the wrong key must give 401.
        assertEquals(401, error.code())
    }
}
