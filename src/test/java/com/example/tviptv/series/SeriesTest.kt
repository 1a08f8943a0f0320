package com.example.tviptv.series

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.tviptv.AppTestRunner
import com.example.tviptv.R
import com.example.tviptv.TestData
import com.example.tviptv.awaitStartedScreen
import com.example.tviptv.clickItem
import com.example.tviptv.closeActivities
import com.example.tviptv.dialogAfter
import com.example.tviptv.findAll
import com.example.tviptv.freshAppState
import com.example.tviptv.idleMainUntil
import com.example.tviptv.library.LibraryStore
import com.example.tviptv.loginXtream
import com.example.tviptv.openHome
import com.example.tviptv.positive
import com.example.tviptv.rowAt
import com.example.tviptv.rowTexts
import com.example.tviptv.showSection
import com.example.tviptv.text
import com.example.tviptv.ui.DetailsActivity
import com.example.tviptv.ui.EpisodesActivity
import com.example.tviptv.ui.HomeActivity
import com.example.tviptv.ui.PlayerActivity
import com.example.tviptv.ui.SeriesSectionActivity
import com.example.tviptv.ui.screens.FavoritesFragment
import com.example.tviptv.ui.screens.SeriesFragment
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** Series jobs (J22–J27) from Home against the provider stand-in. */
@RunWith(AppTestRunner::class)
class SeriesTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private lateinit var server: MockWebServer
    private val opened = mutableListOf<ActivityController<*>>()
    private lateinit var home: HomeActivity

    @Before
    fun setUp() {
        freshAppState()
        server = TestData.xtream()
        loginXtream(context, server)
    }

    @After
    fun tearDown() {
        closeActivities(opened)
        server.shutdown()
    }

    private fun openSeries(): View {
        home = openHome(opened)
        return showSection(home, R.string.nav_series, SeriesFragment::class.java).requireView()
    }

    /** The poster titled [title] in the hub's rails (each rail row holds a row of posters). */
    private fun RecyclerView.poster(title: String): View {
        val rail = rowTexts().indexOfFirst { it.contains(title) }
        val posters = rowAt(rail).findAll(RecyclerView::class.java).first { it.id == R.id.rvRail }
        return posters.rowAt(posters.rowTexts().indexOfFirst { it.contains(title) })
    }

    /** The title of each row of an episodes or seasons list. */
    private fun RecyclerView.titles() = (0 until (adapter?.itemCount ?: 0)).map { rowAt(it).findViewById<TextView>(R.id.title).text.toString() }

    private fun RecyclerView.awaitText(title: String) =
        idleMainUntil(60_000, title, detail = { rowTexts() }) { rowTexts().any { it.contains(title) } }

    /** J22: the hub lists the provider's category, which lists its series; a search finds it; each opens its episodes. */
    @Test
    fun hubAndSearchOpenTheSeriesEpisodes() {
        val hub = openSeries()
        val list = hub.findViewById<RecyclerView>(R.id.rvRight)
        list.awaitText("Crime Series")
        list.poster("Crime Series").performClick()
        list.awaitText("Harbor Files")
        list.poster("Harbor Files").performClick()
        val fromRail = awaitStartedScreen(home)!!
        assertEquals(EpisodesActivity::class.java.name to 701L, fromRail.component?.className to fromRail.getLongExtra(EpisodesActivity.EXTRA_SERIES_ID, 0))

        // The search swaps the rails for a grid of matches.
        hub.findViewById<EditText>(R.id.etSearch).setText("harbor")
        list.awaitText("Harbor Files")
        list.rowAt(list.rowTexts().indexOfFirst { it.contains("Harbor Files") }).performClick()
        assertEquals(701L, awaitStartedScreen(home)!!.getLongExtra(EpisodesActivity.EXTRA_SERIES_ID, 0))
    }

    /** The provider category "Crime Series" opened in the hub, its series listed. */
    private fun openCrimeSeries(): RecyclerView {
        val rails = openSeries().findViewById<RecyclerView>(R.id.rvRight)
        rails.awaitText("Crime Series")
        rails.poster("Crime Series").performClick()
        rails.awaitText("Cold Coast")
        return rails
    }

    /** J26: Info on a provider-named series shows it cleaned; favourite and watched are stored; Episodes opens its episodes. */
    @Test
    fun detailsShowTheCleanTitleAndTheirButtonsWork() {
        val rails = openCrimeSeries()
        dialogAfter { rails.poster("Cold Coast").performLongClick() }.clickItem(text(R.string.runtime_info_4b631f69))
        val intent = awaitStartedScreen(home)!!
        assertEquals(DetailsActivity::class.java.name, intent.component?.className)
        val details = Robolectric.buildActivity(DetailsActivity::class.java, intent).setup().also { opened += it }.get()
        val title = details.findViewById<TextView>(R.id.tvTitle)
        idleMainUntil(what = "title", detail = { title.text }) { title.text.toString() == "Cold Coast (2019)" }

        details.findViewById<View>(R.id.btnFavorite).performClick()
        idleMainUntil(what = "favourite") { runBlocking { LibraryStore.favoritesFlow(context).first() }.any { it.key == "SERIES:702" } }
        details.findViewById<View>(R.id.btnWatched).performClick()
        assertTrue(WatchStateStore.isWatched(context, "SERIES:702"))
        details.findViewById<View>(R.id.btnPrimary).performClick()
        val episodes = awaitStartedScreen(details)!!
        assertEquals(EpisodesActivity::class.java.name, episodes.component?.className)
        assertEquals(702L, episodes.getLongExtra(EpisodesActivity.EXTRA_SERIES_ID, 0))
    }

    /** J27: episodes are listed by season with the provider's titles cleaned; a filter narrows them; an episode plays the provider's URL. */
    @Test
    fun episodesBySeasonFilterAndPlay() {
        // The extras SeriesFragment.onPosterClick puts on the intent.
        val intent = Intent(context, EpisodesActivity::class.java)
            .putExtra(EpisodesActivity.EXTRA_SERIES_ID, 702L).putExtra(EpisodesActivity.EXTRA_SERIES_TITLE, "Cold Coast (2019)")
        val screen = Robolectric.buildActivity(EpisodesActivity::class.java, intent).setup().also { opened += it }.get()
        val seasons = screen.findViewById<RecyclerView>(R.id.rvSeasons)
        val episodes = screen.findViewById<RecyclerView>(R.id.rv)
        idleMainUntil(what = "seasons", detail = { seasons.titles() }) {
            seasons.titles() == listOf(text(R.string.runtime_season_value, 1), text(R.string.runtime_season_value, 2))
        }
        idleMainUntil(what = "season 1", detail = { episodes.titles() }) { episodes.titles() == listOf("E01", "E02") }
        seasons.rowAt(1).performClick()
        idleMainUntil(what = "season 2", detail = { episodes.titles() }) { episodes.titles() == listOf("E01  •  The Return") }
        screen.findViewById<EditText>(R.id.etSearch).setText("episode 2")
        idleMainUntil(what = "filter", detail = { episodes.titles() }) { episodes.titles() == listOf("E02") }
        episodes.rowAt(0).performClick()
        val player = awaitStartedScreen(screen)!!
        assertEquals(PlayerActivity::class.java.name, player.component?.className)
        assertEquals(server.url("/series/demo/demo/7022.mkv").toString(), player.getStringExtra("extra_url"))
    }

    /** J23: the full grid of a provider category, then the TMDB popular grid, whose title opens the provider's copy. */
    @Test
    fun sectionGridsByCategoryAndTmdb() {
        val category = Intent(context, SeriesSectionActivity::class.java).putExtra(SeriesSectionActivity.EXTRA_TITLE, "Crime Series")
            .putExtra(SeriesSectionActivity.EXTRA_KIND, SeriesSectionActivity.KIND_PROVIDER_CATEGORY).putExtra(SeriesSectionActivity.EXTRA_CATEGORY_ID, 20L)
        val grid = Robolectric.buildActivity(SeriesSectionActivity::class.java, category).setup().also { opened += it }.get().findViewById<RecyclerView>(R.id.rv)
        idleMainUntil(60_000, "category grid", detail = { grid.rowTexts() }) {
            grid.rowTexts().map { it.trim() }.sorted() == listOf("Cold Coast (2019)", "Harbor Files")
        }
        val popular = Intent(context, SeriesSectionActivity::class.java).putExtra(SeriesSectionActivity.EXTRA_TITLE, "Popular")
            .putExtra(SeriesSectionActivity.EXTRA_KIND, SeriesSectionActivity.KIND_TMDB_POPULAR)
        val section = Robolectric.buildActivity(SeriesSectionActivity::class.java, popular).setup().also { opened += it }.get()
        val tmdb = section.findViewById<RecyclerView>(R.id.rv)
        // The cloud's popular rail holds Harbor Files (TMDB 2020), matched to the provider's series.
        idleMainUntil(60_000, "popular grid", detail = { tmdb.rowTexts() }) { tmdb.rowTexts().map { it.trim() } == listOf("Harbor Files (2020)") }
        dialogAfter { tmdb.rowAt(0).performClick() }.clickItem("Harbor Files")
        assertEquals(701L, awaitStartedScreen(section)!!.getLongExtra(EpisodesActivity.EXTRA_SERIES_ID, 0))
    }

    /** J24: a series made favourite from the hub is listed in Home > Favorites, whose actions open it and remove it. */
    @Test
    fun favoriteIsListedOpenedAndRemoved() {
        val rails = openCrimeSeries()
        dialogAfter { rails.poster("Harbor Files").performLongClick() }.clickItem(text(R.string.runtime_add_remove_favorite))
        val shelves = showSection(home, R.string.nav_favorites, FavoritesFragment::class.java).requireView().findViewById<RecyclerView>(R.id.rvRight)
        shelves.awaitText("Harbor Files")
        dialogAfter { shelves.poster("Harbor Files").performLongClick() }.clickItem(text(R.string.runtime_open))
        val opened = awaitStartedScreen(home)!!
        assertEquals(EpisodesActivity::class.java.name to 701L, opened.component?.className to opened.getLongExtra(EpisodesActivity.EXTRA_SERIES_ID, 0))

        // A touch long-press leaves the poster's long-press flag set (a remote's key release clears
        // it), so Favorites is shown anew through the menu, as after coming back from the episodes.
        showSection(home, R.string.nav_series, SeriesFragment::class.java)
        val again = showSection(home, R.string.nav_favorites, FavoritesFragment::class.java).requireView().findViewById<RecyclerView>(R.id.rvRight)
        again.awaitText("Harbor Files")
        val actions = dialogAfter { again.poster("Harbor Files").performLongClick() }
        dialogAfter { actions.clickItem(text(R.string.runtime_remove_from_favorites)) }.positive()
        idleMainUntil(what = "removed", detail = { again.rowTexts() }) {
            runBlocking { LibraryStore.favoritesFlow(context).first() }.isEmpty() && again.rowTexts().none { it.contains("Harbor Files") }
        }
    }
}
