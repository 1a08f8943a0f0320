package com.example.tviptv.movies

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.tviptv.AppPrefs
import com.example.tviptv.AppTestRunner
import com.example.tviptv.R
import com.example.tviptv.TestData
import com.example.tviptv.awaitDialog
import com.example.tviptv.awaitStartedScreen
import com.example.tviptv.chooseRow
import com.example.tviptv.closeActivities
import com.example.tviptv.dialogRows
import com.example.tviptv.freshAppState
import com.example.tviptv.freshWorkManager
import com.example.tviptv.idleMainUntil
import com.example.tviptv.loginXtream
import com.example.tviptv.rowAt
import com.example.tviptv.showSection
import com.example.tviptv.sync.SyncScheduler
import com.example.tviptv.text
import com.example.tviptv.tmdb.TmdbClient
import com.example.tviptv.ui.HomeActivity
import com.example.tviptv.ui.MoviesSectionActivity
import com.example.tviptv.ui.PlayerActivity
import com.example.tviptv.ui.appearance.AppearanceStore
import com.example.tviptv.ui.appearance.CatalogDisplayStyle
import com.example.tviptv.ui.screens.MoviesHubFragment
import com.example.tviptv.ui.screens.PosterAdapter
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** Home > Movies (J17–J21) and the movie grid screen (J23), on the sample provider, cloud and TMDB stand-ins. */
@RunWith(AppTestRunner::class)
class MoviesTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private lateinit var server: MockWebServer
    private val tmdb = TestData.tmdb()
    private val opened = mutableListOf<ActivityController<*>>()
    private lateinit var home: HomeActivity

    @Before
    fun setUp() {
        freshAppState()
        server = TestData.xtream()
        loginXtream(context, server)
        System.setProperty(TmdbClient.BASE_URL_PROPERTY, tmdb.url("/3/").toString())
        runBlocking { AppPrefs.saveTmdb(context, "demo-key", "en-US") }
    }

    @After
    fun tearDown() {
        closeActivities(opened)
        System.clearProperty(TmdbClient.BASE_URL_PROPERTY)
        TmdbClient.reset()
        tmdb.shutdown()
        server.shutdown()
    }

    /** The catalog as the startup category setup leaves it: its warmup loads the chosen categories and the cloud rails. */
    private fun warmUpCatalog() {
        val wm = freshWorkManager(context)
        runBlocking { AppPrefs.setStartupCategories(context, "10,11", "") }
        SyncScheduler.runPostDefaultCatalogWarmup(context, replace = true)
        // One run per category, each queueing the next; the last one also loads the cloud rails.
        idleMainUntil(60_000, "catalog warmup") {
            wm.getWorkInfosForUniqueWork("startup_catalog_warmup").get().let { runs -> runs.size == 2 && runs.all { it.state.isFinished } }
        }
    }

    private fun openMovies(): MoviesHubFragment {
        home = Robolectric.buildActivity(HomeActivity::class.java).setup().also { opened += it }.get()
        return showSection(home, R.string.nav_movies, MoviesHubFragment::class.java)
    }

    private val RecyclerView.rows get() = (0 until childCount).map { getChildAt(it) }

    /** The titles of the posters this list shows; a rail's own posters are laid out with the screen's list. */
    private fun RecyclerView.posters(layout: Boolean = true): List<String> {
        if (layout && (adapter?.itemCount ?: 0) > 0) rowAt(0)
        return rows.map { it.findViewById<TextView>(R.id.tvTitle).text.toString() }
    }

    /** The rails on screen: each rail's title and its posters' titles. */
    private fun RecyclerView.rails(): List<Pair<String, List<String>>> {
        if ((adapter?.itemCount ?: 0) > 0) rowAt(0)
        return rows.map { it.findViewById<TextView>(R.id.tvSectionTitle).text.toString() to it.findViewById<RecyclerView>(R.id.rvRail).posters(layout = false) }
    }

    /** Waits until the rail titled [title] shows exactly [posters]. */
    private fun RecyclerView.awaitRail(title: String, vararg posters: String) =
        idleMainUntil(60_000, "rail $title ${posters.toList()}", detail = { rails() }) { (title to posters.toList()) in rails() }

    /** Clicks the poster [poster] of the rail titled [title]. */
    private fun RecyclerView.clickPoster(title: String, poster: String) {
        rails()
        val row = rows.first { it.findViewById<TextView>(R.id.tvSectionTitle).text == title }
        row.findViewById<RecyclerView>(R.id.rvRail).rows.first { it.findViewById<TextView>(R.id.tvTitle).text == poster }.performClick()
    }

    /** J17: the hub shows the provider's categories and movies under their clean titles; a search lists the match. */
    @Test
    fun hubShowsProviderRailsAndSearchFindsAMovie() {
        warmUpCatalog()
        val hub = openMovies()
        val rails = hub.requireView().findViewById<RecyclerView>(R.id.rvRight)
        rails.awaitRail(text(R.string.runtime_all_categories), "Action", "Drama")
        rails.awaitRail(text(R.string.runtime_all_movies), "Quiet House (2019)", "Fast Road (2021)")
        // With the rails shown, the loading state's texts are gone with its panel.
        val state = listOf(R.id.contentStateTitle, R.id.contentStateMessage).map { hub.requireView().findViewById<View>(it) }
        idleMainUntil(what = "loading state hidden") { state.none { it.isShown } }

        hub.requireView().findViewById<EditText>(R.id.etSearch).setText("quiet")
        idleMainUntil(60_000, "search results", detail = { rails.posters() }) {
            rails.adapter is PosterAdapter && rails.posters() == listOf("Quiet House (2019)")
        }
    }

    /** J18: a category tile opens that category's movies as a rail. */
    @Test
    fun categoryTileListsItsMovies() {
        val rails = openMovies().requireView().findViewById<RecyclerView>(R.id.rvRight)
        rails.awaitRail(text(R.string.runtime_all_categories), "Action", "Drama")
        rails.clickPoster(text(R.string.runtime_all_categories), "Drama")
        idleMainUntil(60_000, "Drama rail", detail = { rails.rails() }) { rails.rails().getOrNull(1) == ("Drama" to listOf("Quiet House (2019)")) }
    }

    /** J20: a poster plays the provider's movie in the player. */
    @Test
    fun posterPlaysTheProviderMovie() {
        warmUpCatalog()
        val rails = openMovies().requireView().findViewById<RecyclerView>(R.id.rvRight)
        val all = text(R.string.runtime_all_movies)
        rails.awaitRail(all, "Quiet House (2019)", "Fast Road (2021)")
        rails.clickPoster(all, "Quiet House (2019)")
        val player = awaitStartedScreen(home)!!
        assertEquals(PlayerActivity::class.java.name, player.component?.className)
        assertEquals(server.url("/movie/demo/demo/502.mkv").toString(), player.getStringExtra("extra_url"))
    }

    /** J21: a cloud rail's title offers the provider's copy, which plays. */
    @Test
    fun cloudTitleOffersTheProviderCopy() {
        warmUpCatalog()
        val rails = openMovies().requireView().findViewById<RecyclerView>(R.id.rvRight)
        val popular = text(R.string.runtime_rail_popular)
        rails.awaitRail(popular, "Fast Road (2021)")
        rails.clickPoster(popular, "Fast Road (2021)")
        awaitDialog()
        idleMainUntil(what = "provider copies", detail = { dialogRows() }) { dialogRows() == listOf("Fast Road (2021)") }
        chooseRow("Fast Road (2021)")
        val player = awaitStartedScreen(home)!!
        assertEquals(server.url("/movie/demo/demo/501.mp4").toString(), player.getStringExtra("extra_url"))
    }

    /** J19: the genre and language rails' pick buttons list TMDB's choices; the rail then shows the provider's copies of that pick. */
    @Test
    fun genreAndLanguagePicksRebuildTheirRails() {
        warmUpCatalog()
        val rails = openMovies().requireView().findViewById<RecyclerView>(R.id.rvRight)
        val picks = listOf(
            Triple(R.string.runtime_pick_genre_8a7256eb, "Action", listOf("Fast Road (2021)")),
            Triple(R.string.runtime_pick_language_d56931c9, "English", listOf("Fast Road (2021)", "Still Water (2018)")),
        )
        for ((rail, choice, posters) in picks) {
            idleMainUntil(60_000, "rail ${text(rail)}", detail = { rails.rails() }) { rails.rails().any { it.first == text(rail) } }
            rails.rows.first { it.findViewById<TextView>(R.id.tvSectionTitle).text == text(rail) }.findViewById<View>(R.id.btnPick).performClick()
            awaitDialog()
            chooseRow(choice)
            rails.awaitRail(choice, *posters.toTypedArray())
        }
    }

    /** J17 in the list style: a section's rows are numbered by their place in it, also when they were shown in another. */
    @Test
    fun listStyleNumbersRowsInTheSectionShown() {
        runBlocking { AppearanceStore.activate(context, AppearanceStore.defaultProfile.asCustom("list", "List").copy(moviesDisplayStyle = CatalogDisplayStyle.VERTICAL_LIST)) }
        warmUpCatalog()
        val view = openMovies().requireView()
        val list = view.findViewById<RecyclerView>(R.id.rvRight)
        fun numbered(): List<String> {
            if ((list.adapter?.itemCount ?: 0) > 0) list.rowAt(0)
            return list.rows.map { it.findViewById<TextView>(R.id.itemNumber).text.toString() + " " + it.findViewById<TextView>(R.id.itemTitle).text }
        }
        idleMainUntil(60_000, "all movies", detail = { numbered() }) { numbered() == listOf("01 Quiet House (2019)", "02 Fast Road (2021)") }
        val sections = view.findViewById<RecyclerView>(R.id.rvLeft).apply { rowAt(0) }
        sections.rows.first { it.findViewById<TextView>(R.id.tvTitle).text == "Action" }.performClick()
        idleMainUntil(60_000, "Action", detail = { numbered() }) { numbered() == listOf("01 Fast Road (2021)") }
    }

    /** J23: the movie grid lists a provider category, a year, and TMDB's titles of a genre (then the provider's newest). */
    @Test
    fun sectionGridListsCategoryYearAndTmdbGenre() {
        warmUpCatalog()
        val grids = listOf(
            Intent().putExtra(MoviesSectionActivity.EXTRA_KIND, MoviesSectionActivity.KIND_PROVIDER_CATEGORY)
                .putExtra(MoviesSectionActivity.EXTRA_CATEGORY_ID, 10L) to listOf("Fast Road (2021)"),
            Intent().putExtra(MoviesSectionActivity.EXTRA_KIND, MoviesSectionActivity.KIND_PROVIDER_YEAR)
                .putExtra(MoviesSectionActivity.EXTRA_YEAR_MIN, 2019) to listOf("Quiet House (2019)"),
            Intent().putExtra(MoviesSectionActivity.EXTRA_KIND, MoviesSectionActivity.KIND_TMDB_DISCOVER)
                .putExtra(MoviesSectionActivity.EXTRA_GENRE_ID, 18) to listOf("Still Water (2018)", "Quiet House (2019)", "Fast Road (2021)"),
        )
        for ((intent, titles) in grids) {
            intent.setClass(context, MoviesSectionActivity::class.java).putExtra(MoviesSectionActivity.EXTRA_TITLE, "Movies")
            val screen = Robolectric.buildActivity(MoviesSectionActivity::class.java, intent).setup().also { opened += it }.get()
            val grid = screen.findViewById<RecyclerView>(R.id.rv)
            idleMainUntil(60_000, "grid $titles", detail = { grid.posters() }) { grid.posters() == titles }
        }
    }
}
