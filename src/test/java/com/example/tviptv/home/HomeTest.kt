package com.example.tviptv.home

import com.example.tviptv.AppTestRunner
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.example.tviptv.R
import com.example.tviptv.TestData
import com.example.tviptv.awaitDialog
import com.example.tviptv.findAll
import com.example.tviptv.freshAppState
import com.example.tviptv.idleMainUntil
import com.example.tviptv.lastToastText
import com.example.tviptv.loginXtream
import com.example.tviptv.rowAt
import com.example.tviptv.ui.HomeActivity
import com.example.tviptv.ui.screens.FavoritesFragment
import com.example.tviptv.ui.screens.InfoFragment
import com.example.tviptv.ui.screens.MoviesHubFragment
import com.example.tviptv.ui.screens.SearchFragment
import com.example.tviptv.ui.screens.SeriesFragment
import com.example.tviptv.ui.screens.SettingsFragment
import com.example.tviptv.ui.screens.TvFragment
import java.time.Duration
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class HomeTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private lateinit var server: MockWebServer

    @Before
    fun setUp() {
        freshAppState()
        server = TestData.xtream()
        loginXtream(context, server)
    }

    private lateinit var opened: org.robolectric.android.controller.ActivityController<HomeActivity>

    /** Home and its sections are closed, so none of their work runs on into the next test. */
    @After
    fun tearDown() {
        opened.pause().stop().destroy()
        server.shutdown()
    }

    private fun openHome(): HomeActivity {
        opened = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = opened.get()
        idleMainUntil(what = "info section") { home.supportFragmentManager.findFragmentByTag("home:info") is InfoFragment }
        return home
    }

    private fun menuRow(home: HomeActivity, title: Int): View {
        val menu = home.findViewById<RecyclerView>(R.id.leftMenu)
        val titles = listOf(R.string.nav_info, R.string.nav_tv, R.string.nav_movies, R.string.nav_series,
            R.string.nav_favorites, R.string.nav_search, R.string.nav_settings, R.string.nav_exit)
        return menu.rowAt(titles.indexOf(title))
    }

    /** J9: each left menu entry shows its section; Exit asks and closes the app. */
    @Test
    fun menuOpensEachSectionAndExit() {
        val home = openHome()
        val sections = listOf(
            R.string.nav_tv to TvFragment::class.java, R.string.nav_movies to MoviesHubFragment::class.java,
            R.string.nav_series to SeriesFragment::class.java, R.string.nav_favorites to FavoritesFragment::class.java,
            R.string.nav_search to SearchFragment::class.java, R.string.nav_settings to SettingsFragment::class.java,
            R.string.nav_info to InfoFragment::class.java,
        )
        for ((title, type) in sections) {
            menuRow(home, title).performClick()
            idleMainUntil(what = "section ${context.getString(title)}") {
                val shown = home.supportFragmentManager.primaryNavigationFragment
                type.isInstance(shown) && shown!!.isVisible
            }
        }
        menuRow(home, R.string.nav_exit).performClick()
        val exit = awaitDialog()
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(home.isFinishing)
    }

    private fun hold(row: View) {
        row.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        row.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 2500, android.view.MotionEvent.ACTION_UP, 1f, 1f, 0))
    }

    /** J10: holding TV or Movies refreshes that section from the provider. */
    @Test
    fun longPressRefreshesSection() {
        val home = openHome()
        val before = server.requestCount
        hold(menuRow(home, R.string.nav_tv))
        val tv = context.getString(R.string.nav_tv)
        idleMainUntil(what = "TV refreshed") { lastToastText().contains(context.getString(R.string.runtime_value_refreshed, tv)) }
        assertTrue(server.requestCount > before)

        hold(menuRow(home, R.string.nav_movies))
        val movies = context.getString(R.string.nav_movies)
        idleMainUntil(what = "Movies refresh started") {
            lastToastText().contains(context.getString(R.string.runtime_value_refresh_running_background, movies))
        }
    }

    private fun RecyclerView.rowTexts(): List<String> = (0 until (adapter?.itemCount ?: 0))
        .map { rowAt(it).findAll(TextView::class.java).joinToString(" ") { v -> v.text } }

    /** J11: choosing a TV category lists that category's channels. */
    @Test
    fun tvCategoryListsItsChannels() {
        val home = openHome()
        menuRow(home, R.string.nav_tv).performClick()
        lateinit var tv: View
        idleMainUntil(60_000, "TV categories") {
            tv = (home.supportFragmentManager.primaryNavigationFragment as? TvFragment)?.view ?: return@idleMainUntil false
            tv.findViewById<RecyclerView>(R.id.rvLeft).rowTexts().any { it.contains("Sport") }
        }
        val left = tv.findViewById<RecyclerView>(R.id.rvLeft)
        left.rowAt(left.rowTexts().indexOfFirst { it.contains("Sport") }).performClick()
        val right = tv.findViewById<RecyclerView>(R.id.rvRight)
        idleMainUntil(what = "Sport channels", detail = { right.rowTexts() }) {
            right.rowTexts().let { it.size == 1 && it[0].contains("Sport One") }
        }
    }
}
