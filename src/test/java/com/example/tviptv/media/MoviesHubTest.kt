package com.example.tviptv.media

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.tviptv.R
import com.example.tviptv.TestData
import com.example.tviptv.freshAppState
import com.example.tviptv.idleUntil
import com.example.tviptv.loginXtream
import com.example.tviptv.rowAt
import com.example.tviptv.ui.HomeActivity
import com.example.tviptv.AppPrefs
import com.example.tviptv.awaitShownDialog
import com.example.tviptv.clickItem
import com.example.tviptv.tmdb.TmdbClient
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import com.example.tviptv.ui.PlayerActivity
import com.example.tviptv.awaitStartedScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import com.example.tviptv.ui.screens.MoviesHubFragment
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MoviesHubTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private lateinit var server: MockWebServer

    @Before
    fun setUp() {
        freshAppState(context)
        server = TestData.xtream()
        loginXtream(context, server)
    }

    @After
    fun tearDown() = server.shutdown()

    private fun nestedList(view: View): RecyclerView? = when (view) {
        is RecyclerView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { nestedList(view.getChildAt(it)) }
        else -> null
    }

    /** J17 + J18 + J20: the hub shows the provider's category rail; a category tile loads that category. */
    @Test
    fun railsLoadAndProviderCategoryOpens() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.openMovies()
        var rails: RecyclerView? = null
        var hub: View? = null
        idleUntil("movie rails", 40_000) {
            hub = (home.supportFragmentManager.findFragmentByTag("home:movies") as? MoviesHubFragment)?.view
            rails = hub?.findViewById(R.id.rvRight)
            (rails?.adapter?.itemCount ?: 0) > 0
        }
        // The first rail is the provider's categories (Action, Drama).
        val tiles = nestedList(rails!!.rowAt(0) as ViewGroup)!!
        idleUntil("category tiles") { tiles.adapter?.itemCount == 2 }
        tiles.rowAt(0).performClick()
        val ready = context.getString(R.string.runtime_value_ready_value_titles, "Action", 1)
        idleUntil("Action loaded", 40_000) { hub!!.findViewById<TextView>(R.id.tvCategoryLoadStatus).text.toString() == ready }

        // J20: the category's rail (titled Action) plays its poster's movie.
        var posters: RecyclerView? = null
        idleUntil("Action rail") {
            posters = (1 until (rails!!.adapter?.itemCount ?: 0)).map { rails!!.rowAt(it) as ViewGroup }.firstOrNull { row ->
                ArrayList<View>().also { row.findViewsWithText(it, "Action", View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty()
            }?.let { nestedList(it) }
            posters?.adapter?.itemCount == 1
        }
        posters!!.rowAt(0).performClick()
        val player = awaitStartedScreen(home)
        assertEquals(PlayerActivity::class.java.name, player?.component?.className)
        assertTrue(player!!.getStringExtra("extra_url")!!.contains("/movie/demo/demo/501."))
    }

    /** J19: the TMDB genre picker lists TMDB's genres and saves the one chosen for the hub. */
    @Test
    fun tmdbGenrePick() {
        val tmdb = TestData.tmdb()
        System.setProperty(TmdbClient.BASE_URL_PROPERTY, tmdb.url("/3").toString())
        TmdbClient.reset()
        try {
            kotlinx.coroutines.runBlocking { AppPrefs.saveTmdb(context, "demo-key", "en-US") }
            val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
            home.openMovies()
            var hub: MoviesHubFragment? = null
            idleUntil("movies hub") { (home.supportFragmentManager.findFragmentByTag("home:movies") as? MoviesHubFragment)?.also { hub = it }?.view != null }
            // No rail built by the hub carries a tmdb:genre id, so the picker is started as its pick button does.
            hub!!.viewLifecycleOwner.lifecycleScope.launch { hub!!.pickGenre("demo-key", "en-US") }
            val picker = awaitShownDialog() as AlertDialog
            picker.clickItem("Drama")
            idleUntil("genre saved") { kotlinx.coroutines.runBlocking { AppPrefs.moviesHubGenreIdFlow(context).first() } == 18 }
        } finally {
            System.clearProperty(TmdbClient.BASE_URL_PROPERTY)
            TmdbClient.reset()
            tmdb.shutdown()
        }
    }
}
