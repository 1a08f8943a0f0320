/*
 * Tests the catalog repository that ServiceLocator builds against a MockWebServer fed from a copy
 * of the test data. Each test refreshes categories from the server and reads the stored result
 * back. Results come back either as plain lists or through a PosterAdapter that collects the
 * repository's paging flow. Because each test gets its own data copy, one test can edit
 * series.json between two refreshes. ServiceLocator is cleared and the server shut down after
 * every test.
 */
package com.example.tviptv.catalog

import com.example.tviptv.AppTestRunner
import androidx.paging.PagingData
import com.example.tviptv.ServiceLocator
import com.example.tviptv.TestData
import com.example.tviptv.db.CatalogType
import com.example.tviptv.idleMainUntil
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.prefs.XtreamCreds
import com.example.tviptv.ui.screens.PosterAdapter
import java.io.File
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** The catalog as ServiceLocator builds it over the Xtream stand-in: fetched, stored, read back. */
@RunWith(AppTestRunner::class)
class CatalogRepositoryTest {
    /**
     * This is a private copy of the data files, so a test can rewrite them without touching other
     * tests.
     */
    private val data = TestData.copy()
    private val server = TestData.xtream(data)
    private val context = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        // Clearing ServiceLocator drops what it built for this test before the next one runs.
        ServiceLocator.clear()
        server.shutdown()
    }

    private fun catalog() =
        ServiceLocator.getCatalogRepository(context, XtreamCreds(server.url("/").toString(), "demo", "demo"))

    @Test
    fun liveCategoryIsStoredAndReadBack() = runBlocking {
        val catalog = catalog()
        // refreshCategories reports success as true. The live categories must then come back as
        // News followed by Sport.
        assertTrue(catalog.refreshCategories())
        assertEquals(listOf("News", "Sport"), catalog.listCategories(CatalogType.LIVE).map { it.categoryName })
        catalog.refreshLiveCategory(1)
        assertEquals(2, catalog.categoryLocalCount(CatalogType.LIVE, 1))
        assertEquals(listOf("News One", "News Two"), catalog.liveChannels(1).map { it.title })
    }

    /** The titles of [pager]'s first page, as the poster grid's PagingDataAdapter receives them. */
    private fun firstPage(pager: Flow<PagingData<LibraryItem>>): List<String> {
        val grid = PosterAdapter(onClick = {}, onLongClick = {})
        // collectLatest hands each new PagingData to submitData and cancels the previous
        // submission. The job runs on MainScope, so pages arrive only while the main looper is
        // idled.
        val collecting = MainScope().launch { pager.collectLatest(grid::submitData) }
        try {
            idleMainUntil(what = "a page") { grid.itemCount > 0 }
        } finally {
            // The collector is cancelled in finally, so a failed wait does not leave it running
            // into the next test.
            collecting.cancel()
        }
        // snapshot holds the items loaded so far, which here are the titles of the first page.
        return grid.snapshot().items.map { it.title }
    }

    @Test
    fun importedMoviesAndSeriesArePagedNewestFirst() {
        val catalog = catalog()
        runBlocking {
            catalog.ensureCategoryFresh(CatalogType.MOVIE, 10)
            catalog.ensureCategoryFresh(CatalogType.MOVIE, 11)
            catalog.ensureCategoryFresh(CatalogType.SERIES, 20)
        }
        // The order expected under RECENT is not release-year order, because the 2019 film comes
        // before the 2021 one.
        assertEquals(listOf("Quiet House (2019)", "Fast Road (2021)"), firstPage(catalog.moviesAllPager("", SortMode.RECENT)))
        assertEquals(listOf("Cold Coast (2019)", "Harbor Files"), firstPage(catalog.seriesAllPager("", SortMode.RECENT)))
    }

    /** A category refresh drops the titles the provider removed, while the unchanged ones stay. */
    @Test
    fun refreshDropsTitlesTheProviderRemoved() {
        val catalog = catalog()
        runBlocking { catalog.refreshCategories(); catalog.refreshSeriesCategory(20) }
        val list = File(data, "xtream/series.json")
        // series.json is rewritten without the Harbor Files entry, keeping every other object
        // unchanged.
        val kept = JSONArray(list.readText()).let { all -> (0 until all.length()).map(all::getJSONObject) }.filter { it.getString("name") != "Harbor Files" }
        list.writeText(JSONArray(kept).toString())
        // This second refresh of category 20 must remove the missing title from the store, not
        // only add new ones.
        runBlocking { catalog.refreshSeriesCategory(20) }
        assertEquals(listOf("Cold Coast (2019)"), firstPage(catalog.seriesAllPager("", SortMode.RECENT)))
    }
}
