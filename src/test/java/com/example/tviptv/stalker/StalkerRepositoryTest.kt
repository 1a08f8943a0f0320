package com.example.tviptv.stalker

import com.example.tviptv.AppTestRunner
import com.example.tviptv.TestData
import com.example.tviptv.TestKeyStore
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** A Stalker portal login and its channel list, against the Stalker stand-in. */
@RunWith(AppTestRunner::class)
class StalkerRepositoryTest {
    private val server = TestData.stalker()
    private val context = RuntimeEnvironment.getApplication()

    init {
        TestKeyStore.install()
    }
    private val portal = server.url("/stalker_portal/c/").toString()

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun loginListsThePortalChannels() = runBlocking {
        val repo = StalkerRepository(context, portal, "00:1A:79:00:00:01", "account-1")
        assertTrue(repo.validate())
        val news = repo.liveCategories().single()
        assertEquals("News", news.categoryName)
        assertEquals(listOf("Portal News"), repo.liveStreams(news.categoryId).map { it.name })
    }

    @Test
    fun unknownMacIsRefused() {
        val repo = StalkerRepository(context, portal, "00:1A:79:00:00:99", "account-2")
        assertThrows(IOException::class.java) { runBlocking { repo.validate() } }
    }
}
