/*
 * Logs into the Xtream server from TestData before each test, with a landscape television
 * configuration. One test changes the top-bar setting in AppearanceStudioActivity and checks that
 * a newly built HomeActivity hides the bar. The other reads categories and channels through
 * CatalogRepository.
 */
package com.example.tviptv.ui

import com.example.tviptv.AppTestRunner
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.tviptv.AppPrefs
import com.example.tviptv.idleMainUntil
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.TestData
import com.example.tviptv.db.CatalogType
import com.example.tviptv.loginXtream
import com.example.tviptv.ui.appearance.AppearanceStudioActivity
import com.example.tviptv.ui.screens.TvFragment
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Checks of the merged AppearanceStudioActivity and CatalogRepository classes. */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class MergedScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: MockWebServer

    @Before
    fun setUp() {
        server = TestData.xtream()
        // loginXtream saves the credentials that the repository test reads back through credsFlow.
        loginXtream(app, server)
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun savedAppearanceIsAppliedOnRestart() {
        val studio = Robolectric.buildActivity(AppearanceStudioActivity::class.java).setup().get()
        // The bar is expected to be hidden after one click, which holds only if the box starts out
        // checked.
        studio.findViewById<View>(R.id.cbShowTopBar).performClick()
        studio.findViewById<View>(R.id.btnApply).performClick()
        // Apply finishes the studio; Home is built only after that, so it reads the saved
        // appearance.
        idleMainUntil { studio.isFinishing }
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        assertFalse(home.binding.topBar.isShown)
    }

    @Test
    fun catalogRepositoryStoresProviderCategoriesAndChannels() = runBlocking {
        val creds = AppPrefs.credsFlow(app).first()!!
        val repo = ServiceLocator.getCatalogRepository(app, creds)
        // The names are sorted before the comparison, so the order in which the repository returns
        // them does not matter.
        assertEquals(listOf("Action", "Drama"), repo.listCategories(CatalogType.MOVIE).map { it.categoryName }.sorted())
        assertEquals(listOf("News", "Sport"), repo.listCategories(CatalogType.LIVE).map { it.categoryName }.sorted())
        // Loads live category 1 into the local store; it must then hold two channels.
        repo.ensureCategoryFresh(CatalogType.LIVE, 1)
        assertEquals(2, repo.categoryLocalCount(CatalogType.LIVE, 1))
        // Read back from the local store, as TvFragment lists a category.
        assertEquals(listOf("News One", "News Two"), repo.liveChannels(1).map { it.title })
    }

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

}
