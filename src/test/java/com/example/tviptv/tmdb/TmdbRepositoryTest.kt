/*
 * Before each test, stores the TMDB key "demo-key" and the language in AppPrefs and points
 * TmdbClient at the TMDB server from TestData. After each test, blanks the key, clears the
 * property and resets TmdbClient and ServiceLocator. The tests cover findBestMatch by title and
 * year, the fallback to a series, a direct fetch by id, and the case where there is no key and so
 * no lookup.
 */
package com.example.tviptv.tmdb

import com.example.tviptv.AppTestRunner
import com.example.tviptv.AppPrefs
import com.example.tviptv.ServiceLocator
import com.example.tviptv.TestData
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** Details lookups through ServiceLocator.getTmdbRepository, against the TMDB stand-in. */
@RunWith(AppTestRunner::class)
class TmdbRepositoryTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var server: MockWebServer

    @Before
    fun setUp() {
        server = TestData.tmdb()
        System.setProperty(TmdbClient.BASE_URL_PROPERTY, server.url("/3/").toString())
        // The key is saved before any test calls getTmdbRepository.
        runBlocking { AppPrefs.saveTmdb(context, "demo-key", "en-US") }
    }

    @After
    fun tearDown() {
        // The DataStore outlives a test in this JVM, so the key is taken out again.
        runBlocking { AppPrefs.saveTmdb(context, "", "") }
        System.clearProperty(TmdbClient.BASE_URL_PROPERTY)
        TmdbClient.reset()
        ServiceLocator.clear()
        server.shutdown()
    }

    @Test
    fun movieTitleAndYearFindTheMovie() = runBlocking {
        // Title and year 2021 with the movie hint select movie 9001, rated 7.1.
        val match = ServiceLocator.getTmdbRepository(context).findBestMatch("Fast Road", 2021, isMovieHint = true)!!
        assertEquals(9001, match.tmdbId)
        assertTrue(match.isMovie)
        assertEquals(2021, match.year)
        assertEquals(7.1, match.rating!!, 0.001)
    }

    @Test
    fun seriesIsFoundWhenNoMovieHasTheTitle() = runBlocking {
        // The hint still says movie, but no movie has this title, so the series 9101 comes back
        // with isMovie false.
        val match = ServiceLocator.getTmdbRepository(context).findBestMatch("Harbor Files", null, isMovieHint = true)!!
        assertEquals(9101, match.tmdbId)
        assertFalse(match.isMovie)
    }

    @Test
    fun knownIdIsFetchedDirectly() = runBlocking {
        // With an empty title and a known tmdbId, the title comes from the fetched record.
        val match = ServiceLocator.getTmdbRepository(context).findBestMatch("", null, isMovieHint = true, tmdbId = 9001L)!!
        assertEquals("Fast Road", match.title)
    }

    @Test
    fun withoutKeyNothingIsLookedUp() = runBlocking {
        // A blank key is saved inside the test; requestCount 0 shows that no HTTP request was
        // made.
        AppPrefs.saveTmdb(context, "", "")
        assertNull(ServiceLocator.getTmdbRepository(context).findBestMatch("Fast Road", 2021, isMovieHint = true))
        assertEquals(0, server.requestCount)
    }
}
