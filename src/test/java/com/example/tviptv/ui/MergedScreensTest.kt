package com.example.tviptv.ui

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.media3.ui.PlayerView
import androidx.paging.AsyncPagingDataDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListUpdateCallback
import androidx.recyclerview.widget.RecyclerView
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.TestData
import com.example.tviptv.catalog.SortMode
import com.example.tviptv.db.CatalogType
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.loginXtream
import com.example.tviptv.ui.appearance.AppearanceStudioActivity
import com.example.tviptv.ui.screens.TvFragment
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The four classes merged in issue 4: one check each. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class MergedScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: MockWebServer

    @Before
    fun setUp() {
        server = TestData.xtream()
        loginXtream(app, server)
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun tvPlayerZapsToTheNextChannel() {
        // As TvFragment.openFullscreen starts it.
        val session = LivePlaybackSessionStore.put(longArrayOf(101, 102), arrayOf("News One", "News Two"), arrayOf("", ""), 0)
        val intent = Intent(app, TvPlayerActivity::class.java)
            .putExtra("extra_url", server.url("/live/demo/demo/101.ts").toString())
            .putExtra("extra_title", "News One")
            .putExtra("extra_content_type", "LIVE")
            .putExtra("extra_content_key", "LIVE:101")
            .putExtra("extra_content_id", 101L)
            .putExtra("extra_live_session", session)
            .putExtra("extra_live_index", 0)
        val activity = Robolectric.buildActivity(TvPlayerActivity::class.java, intent).setup().get()
        val view = activity.findViewById<PlayerView>(R.id.playerView)
        fun url() = view.player?.currentMediaItem?.localConfiguration?.uri?.toString().orEmpty()
        waitUntil { url().contains("/live/demo/demo/101") }
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CHANNEL_DOWN))
        waitUntil { url().contains("/live/demo/demo/102") }
    }

    @Test
    fun savedAppearanceIsAppliedOnRestart() {
        val studio = Robolectric.buildActivity(AppearanceStudioActivity::class.java).setup().get()
        studio.findViewById<View>(R.id.cbShowTopBar).performClick()
        studio.findViewById<View>(R.id.btnApply).performClick()
        waitUntil { studio.isFinishing }
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        assertFalse(home.binding.topBar.isShown)
    }

    @Test
    fun tvCategoryChoiceListsItsChannels() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        idle()
        home.binding.leftMenu.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        waitUntil { (home.supportFragmentManager.findFragmentByTag("home:tv") as? TvFragment)?.view != null }
        val root = home.supportFragmentManager.findFragmentByTag("home:tv")!!.requireView()
        val left = root.findViewById<RecyclerView>(R.id.rvLeft)
        val right = root.findViewById<RecyclerView>(R.id.rvRight)
        waitUntil { rowWith(left, "Sport") != null }
        rowWith(left, "Sport")!!.performClick()
        waitUntil { rowWith(right, "Sport One") != null }
        assertEquals(null, rowWith(right, "News One"))
    }

    @Test
    fun catalogRepositoryStoresAndPagesProviderItems() = runBlocking {
        val creds = AppPrefs.credsFlow(app).first()!!
        val repo = ServiceLocator.getCatalogRepository(app, creds)
        assertEquals(listOf("Action", "Drama"), repo.listCategories(CatalogType.MOVIE).map { it.categoryName }.sorted())
        repo.ensureCategoryFresh(CatalogType.MOVIE, 10)
        assertEquals(1, repo.categoryLocalCount(CatalogType.MOVIE, 10))

        val differ = AsyncPagingDataDiffer(
            diffCallback = object : DiffUtil.ItemCallback<LibraryItem>() {
                override fun areItemsTheSame(a: LibraryItem, b: LibraryItem) = a.key == b.key
                override fun areContentsTheSame(a: LibraryItem, b: LibraryItem) = a == b
            },
            updateCallback = object : ListUpdateCallback {
                override fun onInserted(position: Int, count: Int) = Unit
                override fun onRemoved(position: Int, count: Int) = Unit
                override fun onMoved(fromPosition: Int, toPosition: Int) = Unit
                override fun onChanged(position: Int, count: Int, payload: Any?) = Unit
            },
            mainDispatcher = Dispatchers.Main,
            workerDispatcher = Dispatchers.Main,
        )
        val scope = MainScope()
        scope.launch { repo.moviesPager(10, "", SortMode.RECENT).collectLatest { differ.submitData(it) } }
        waitUntil { differ.snapshot().items.isNotEmpty() }
        scope.cancel()
        assertEquals(listOf("Fast Road (2021)"), differ.snapshot().items.map { it.title })
    }

    /** The row view of a list whose text contains [text], if shown. */
    private fun rowWith(list: RecyclerView, text: String): View? =
        (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { texts(it).any { t -> t.contains(text) } }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun waitUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "condition not met in time" }
            idle(50)
            Thread.sleep(20)
        }
    }
}
