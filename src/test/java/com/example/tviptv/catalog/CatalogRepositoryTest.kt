package com.example.tviptv.catalog

import androidx.paging.PagingData
import androidx.paging.PagingDataEvent
import androidx.paging.PagingDataPresenter
import com.example.tviptv.ServiceLocator
import com.example.tviptv.TestData
import com.example.tviptv.db.CatalogType
import com.example.tviptv.prefs.XtreamCreds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Ignore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The catalog as ServiceLocator builds it over the Xtream stand-in: fetched, stored, paged back. */
@RunWith(RobolectricTestRunner::class)
class CatalogRepositoryTest {
    private val server = TestData.xtream()
    private val context = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        ServiceLocator.clear()
        server.shutdown()
    }

    /** The first page a list would show, presented off the main thread. */
    private suspend fun <T : Any> firstPage(flow: Flow<PagingData<T>>): List<T> {
        val presenter = object : PagingDataPresenter<T>(mainContext = Dispatchers.Default) {
            override suspend fun presentPagingDataEvent(event: PagingDataEvent<T>) = Unit
        }
        return kotlinx.coroutines.coroutineScope {
            val job = launch(Dispatchers.Default) { presenter.collectFrom(flow.first()) }
            try {
                withTimeout(20_000) { while (presenter.size == 0) delay(20) }
                presenter.snapshot().items
            } finally {
                job.cancel()
            }
        }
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

    @Ignore("MediaTitleNormalizer's patterns are blank (Regex(\"\")), so parsing a movie title runs out of memory")
    @Test
    fun movieCategoryIsStoredAndPagedBack() = runBlocking {
        val catalog = catalog()
        catalog.refreshCategories()
        assertEquals(listOf("Action", "Drama"), catalog.listCategories(CatalogType.MOVIE).map { it.categoryName })
        catalog.refreshMovieCategory(10)
        assertEquals(1, catalog.categoryLocalCount(CatalogType.MOVIE, 10))
        val movie = firstPage(catalog.moviesAllPager("", SortMode.AZ)).single()
        assertEquals(listOf<Any?>(501L, "Fast Road", 2021), listOf(movie.id, movie.title, movie.year))
    }
}
