package com.example.tviptv.media

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.TestData
import com.example.tviptv.freshAppState
import com.example.tviptv.idleUntil
import com.example.tviptv.loginXtream
import com.example.tviptv.ui.HomeActivity
import com.example.tviptv.ui.screens.SearchFragment
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private lateinit var server: MockWebServer

    @Before
    fun setUp() {
        freshAppState(context)
        server = TestData.xtream()
        loginXtream(context, server)
        // The provider catalog is filled as Settings > Refresh now does.
        runBlocking {
            ServiceLocator.getCatalogRepository(context, AppPrefs.credsFlow(context).first()!!).manualCatalogRefresh()
        }
    }

    @After
    fun tearDown() = server.shutdown()

    private fun openSearch(): View {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.openSearch()
        idleUntil("search") { (home.supportFragmentManager.findFragmentByTag("home:search") as? SearchFragment)?.view != null }
        return home.supportFragmentManager.findFragmentByTag("home:search")!!.requireView()
    }

    /** J25: live, movie and series searches list the provider's matching titles. */
    @Test
    fun searchEachKind() {
        val view = openSearch()
        val results = view.findViewById<RecyclerView>(R.id.rvSearchResults)
        val input = view.findViewById<EditText>(R.id.etProviderSearch)
        fun search(mode: Int, query: String, count: Int) {
            view.findViewById<View>(mode).performClick()
            input.setText(query)
            view.findViewById<View>(R.id.btnExecuteSearch).performClick()
            idleUntil("$query results") { results.adapter?.itemCount == count }
        }
        search(R.id.btnSearchTv, "news", 2)
        search(R.id.btnSearchMovies, "quiet", 1)
        search(R.id.btnSearchSeries, "harbor", 1)
    }

    /** J25 rule: an empty query reaches no provider and shows no results. */
    @Test
    fun emptyQueryShowsNothing() {
        val view = openSearch()
        val before = server.requestCount
        view.findViewById<View>(R.id.btnExecuteSearch).performClick()
        idleUntil("empty hint") { view.findViewById<TextView>(R.id.tvSearchEmpty).visibility == View.VISIBLE }
        assertEquals(context.getString(R.string.runtime_search_results_will_appear_here), view.findViewById<TextView>(R.id.tvSearchEmpty).text.toString())
        assertEquals(0, view.findViewById<RecyclerView>(R.id.rvSearchResults).adapter?.itemCount ?: 0)
        assertTrue(server.requestCount == before)
    }
}
