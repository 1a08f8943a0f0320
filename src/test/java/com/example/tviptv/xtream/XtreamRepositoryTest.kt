/*
 * Builds the Xtream repository through ServiceLocator for an account on a local MockWebServer
 * provider and checks login, live categories and streams, and that a wrong password is refused.
 * tearDown clears ServiceLocator and stops the server after each test.
 */
package com.example.tviptv.xtream

import com.example.tviptv.AppTestRunner
import com.example.tviptv.ServiceLocator
import com.example.tviptv.TestData
import com.example.tviptv.prefs.XtreamCreds
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** The Xtream provider as ServiceLocator builds it, against the Xtream stand-in. */
@RunWith(AppTestRunner::class)
class XtreamRepositoryTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own server.
     */
    private val server = TestData.xtream()
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Only the password varies; the URL is the server's root and the user is "demo".
     */
    private fun repository(password: String) =
        ServiceLocator.getXtreamRepository(context, XtreamCreds(server.url("/").toString(), "demo", password))

    @After
    fun tearDown() {
        ServiceLocator.clear()
        server.shutdown()
    }

    @Test
    fun loginListsLiveCategoriesAndTheirStreams() = runBlocking {
        val repo = repository("demo")
        assertTrue(repo.validate())
        assertEquals(listOf("News", "Sport"), repo.liveCategories().map { it.categoryName })
        assertEquals(listOf("News One", "News Two"), repo.liveStreams("1").map { it.name })
    }

    @Test
    fun wrongPasswordIsRefused() = runBlocking {
        assertFalse(repository("wrong").validate())
    }
}
