package com.example.tviptv.media

import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.example.tviptv.R
import com.example.tviptv.TestData
import com.example.tviptv.awaitShownDialog
import com.example.tviptv.awaitStartedScreen
import com.example.tviptv.clickItem
import com.example.tviptv.freshAppState
import com.example.tviptv.idleUntil
import com.example.tviptv.library.ContentType
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.library.LibraryStore
import com.example.tviptv.loginXtream
import com.example.tviptv.rowAt
import com.example.tviptv.ui.HomeActivity
import com.example.tviptv.ui.PlayerActivity
import com.example.tviptv.ui.screens.FavoritesFragment
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FavoritesTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private lateinit var server: MockWebServer
    private val movie = LibraryItem(key = "MOVIE:501", type = ContentType.MOVIE, id = 501, title = "Fast Road (2021)", containerExt = "mp4")

    @Before
    fun setUp() {
        freshAppState(context)
        server = TestData.xtream()
        loginXtream(context, server)
        runBlocking { LibraryStore.toggleFavorite(context, movie) }
    }

    @After
    fun tearDown() = server.shutdown()

    private fun nestedList(view: View): RecyclerView? = when (view) {
        is RecyclerView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { nestedList(view.getChildAt(it)) }
        else -> null
    }

    /** J24: a favourite opens (plays) from its shelf and is removed from its menu. */
    @Test
    fun favouriteOpensAndIsRemoved() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.openFavorites()
        var shelves: RecyclerView? = null
        idleUntil("favourites shelf") {
            val view = (home.supportFragmentManager.findFragmentByTag("home:favorites") as? FavoritesFragment)?.view
            shelves = view?.findViewById(R.id.rvRight)
            (shelves?.adapter?.itemCount ?: 0) > 0
        }
        fun poster() = nestedList(shelves!!.rowAt(0) as ViewGroup)!!.rowAt(0)
        poster().performClick()
        val player = awaitStartedScreen(home)
        assertEquals(PlayerActivity::class.java.name, player?.component?.className)

        poster().performLongClick()
        val menu = awaitShownDialog() as AlertDialog
        menu.clickItem(context.getString(R.string.runtime_remove_from_favorites))
        val confirm = awaitShownDialog(menu) as AlertDialog
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        idleUntil("removed") { runBlocking { LibraryStore.favoritesFlow(context).first() }.none { it.key == movie.key } }
    }
}
