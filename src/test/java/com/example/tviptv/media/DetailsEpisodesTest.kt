package com.example.tviptv.media

import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.example.tviptv.R
import com.example.tviptv.TestData
import com.example.tviptv.awaitStartedScreen
import com.example.tviptv.freshAppState
import com.example.tviptv.idleUntil
import com.example.tviptv.library.LibraryStore
import com.example.tviptv.loginXtream
import com.example.tviptv.rowAt
import com.example.tviptv.ui.DetailsActivity
import com.example.tviptv.ui.EpisodesActivity
import com.example.tviptv.ui.PlayerActivity
import com.example.tviptv.util.WatchStateStore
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
class DetailsEpisodesTest {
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

    private fun details(type: String, id: Long, title: String) = Robolectric.buildActivity(
        DetailsActivity::class.java,
        Intent().putExtra(DetailsActivity.EXTRA_TYPE, type).putExtra(DetailsActivity.EXTRA_ID, id)
            .putExtra(DetailsActivity.EXTRA_KEY, "$type:$id").putExtra(DetailsActivity.EXTRA_TITLE, title)
    ).setup().get()

    /** J26: a movie's details play it, and mark it favourite and watched. */
    @Test
    fun movieDetailsPlayFavouriteWatched() {
        val screen = details("MOVIE", 501, "Fast Road (2021)")
        screen.findViewById<View>(R.id.btnWatched).performClick()
        assertTrue(WatchStateStore.isWatched(context, "MOVIE:501"))
        screen.findViewById<View>(R.id.btnFavorite).performClick()
        idleUntil("favourite") { runBlocking { LibraryStore.favoritesFlow(context).first() }.any { it.key == "MOVIE:501" } }
        screen.findViewById<View>(R.id.btnPrimary).performClick()
        val player = awaitStartedScreen(screen)
        assertEquals(PlayerActivity::class.java.name, player?.component?.className)
        assertTrue(player!!.getStringExtra("extra_url")!!.contains("/movie/demo/demo/501."))
    }

    /** J26 → J27: a series' details open its episodes; an episode plays with its season's list. */
    @Test
    fun seriesDetailsOpenEpisodesAndPlay() {
        val screen = details("SERIES", 701, "Harbor Files")
        screen.findViewById<View>(R.id.btnPrimary).performClick()
        val episodes = awaitStartedScreen(screen)!!
        assertEquals(EpisodesActivity::class.java.name, episodes.component?.className)
        assertEquals(701L, episodes.getLongExtra(EpisodesActivity.EXTRA_SERIES_ID, -1))

        val list = Robolectric.buildActivity(EpisodesActivity::class.java, episodes).setup().get()
        val rv = list.findViewById<RecyclerView>(R.id.rv)
        idleUntil("episodes") { (rv.adapter?.itemCount ?: 0) == 2 }
        list.findViewById<EditText>(R.id.etSearch).setText("E02")
        idleUntil("filtered") { rv.adapter?.itemCount == 1 }
        rv.rowAt(0).performClick()
        val player = awaitStartedScreen(list)
        assertEquals(PlayerActivity::class.java.name, player?.component?.className)
        assertTrue(player!!.getStringExtra("extra_url")!!.contains("/series/demo/demo/7012."))
    }
}
