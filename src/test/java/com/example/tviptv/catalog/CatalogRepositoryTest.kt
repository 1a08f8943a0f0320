package com.example.tviptv.catalog

import com.example.tviptv.AppTestRunner
import com.example.tviptv.ServiceLocator
import com.example.tviptv.TestData
import com.example.tviptv.db.CatalogType
import com.example.tviptv.prefs.XtreamCreds
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** The catalog as ServiceLocator builds it over the Xtream stand-in: fetched, stored, read back. */
@RunWith(AppTestRunner::class)
class CatalogRepositoryTest {
    private val server = TestData.xtream()
    private val context = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        ServiceLocator.clear()
        server.shutdown()
    }

    private fun catalog() =
        ServiceLocator.getCatalogRepository(context, XtreamCreds(server.url("/").toString(), "demo", "demo"))

    @Test
    fun liveCategoryIsStoredAndReadBack() = runBlocking {
        val catalog = catalog()
        assertTrue(catalog.refreshCategories())
        assertEquals(listOf("News", "Sport"), catalog.listCategories(CatalogType.LIVE).map { it.categoryName })
        catalog.refreshLiveCategory(1)
        assertEquals(2, catalog.categoryLocalCount(CatalogType.LIVE, 1))
        assertEquals(listOf("News One", "News Two"), catalog.liveChannels(1).map { it.title })
    }
}
