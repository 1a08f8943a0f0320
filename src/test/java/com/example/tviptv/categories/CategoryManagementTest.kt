/*
 * Drives the movie, TV category and channel management screens with key events on a landscape
 * TV-sized configuration. It checks what those screens write to AppPrefs, the catalog repository
 * and TvCustomCategoryStore. The field initializer installs the key store, resets singletons,
 * obtains WorkManager and logs in, so every test starts logged in. Helpers read row titles and
 * checkbox states from the screen's RecyclerView, focus a row, and send key down and up pairs. A
 * key can be held between the two events to produce a long press. Each test waits for rows,
 * rearranges them by key, saves, and then reopens the screen or queries the stored order.
 */
package com.example.tviptv.categories

import com.example.tviptv.AppTestRunner
import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.tviptv.AppPrefs
import com.example.tviptv.TestKeyStore
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.TestData
import com.example.tviptv.db.CatalogType
import com.example.tviptv.dialogAfter
import com.example.tviptv.freshSingletons
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.example.tviptv.idleMainUntil
import com.example.tviptv.input
import com.example.tviptv.loginXtream
import com.example.tviptv.pickItem
import com.example.tviptv.positive
import com.example.tviptv.ui.tv.ManageMediaCategoriesActivity
import com.example.tviptv.ui.tv.TvCustomCategoryStore
import com.example.tviptv.ui.tv.TvManageCategoriesActivity
import com.example.tviptv.ui.tv.TvManageChannelsActivity
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import android.os.Looper

/** J49, J50: movie/series category whitelist; TV categories (custom, hide, order) and channels (order, move). */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class CategoryManagementTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = TestData.xtream()
    // A WorkManager for this app; the device stays offline, so queued catalog work waits for the
    // network instead of running (its title import cannot finish, see README).
    private val wm = run {
        TestKeyStore.install()
        freshSingletons()
        WorkManager.getInstance(context).also { loginXtream(context, server) }
    }
    /**
     * This is a getter, so every use builds the repository from the credentials stored at that
     * moment. The !! fails if no login has been saved.
     */
    private val repo get() = ServiceLocator.getCatalogRepository(context, runBlocking { AppPrefs.credsFlow(context).first() }!!)

    @After
    fun stop() = server.shutdown()

    private fun Activity.rows(): List<String> {
        val rv = findViewById<RecyclerView>(R.id.rv)
        // Rows without a bound view holder are dropped by mapNotNull, so the list holds only rows
        // that are laid out.
        return (0 until (rv.adapter?.itemCount ?: 0)).mapNotNull { rv.findViewHolderForAdapterPosition(it)?.itemView?.findViewById<TextView>(R.id.title)?.text?.toString() }
    }

    private fun Activity.checked(title: String): Boolean {
        val rv = findViewById<RecyclerView>(R.id.rv)
        // Unlike rows, this requires every position to have a view holder and fails on !!
        // otherwise.
        val row = (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
            .first { it.findViewById<TextView>(R.id.title).text == title }
        return row.findViewById<android.widget.CheckBox>(R.id.cb).isChecked
    }

    private fun Activity.focusRow(title: String) {
        val rv = findViewById<RecyclerView>(R.id.rv)
        // The row is located by its index in rows(), which matches the adapter position when every
        // row is laid out.
        val v = rv.findViewHolderForAdapterPosition(rows().indexOf(title))!!.itemView
        assertTrue(v.requestFocusFromTouch())
        // Robolectric's Activity.getCurrentFocus reports only what the shadow was told.
        shadowOf(this).setCurrentFocus(v)
    }

    private fun Activity.press(key: Int, holdMs: Long = 0) {
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
        // Idling the main looper for holdMs between key down and key up lets a long-press timeout
        // fire while the key is held.
        if (holdMs > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key))
        // Idling after key up lets everything the key queued run before the next step.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun <T : Activity> open(type: Class<T>, intent: Intent = Intent(context, type)): T =
        Robolectric.buildActivity(type, intent).setup().get()

    private fun movieManager() = open(ManageMediaCategoriesActivity::class.java,
        Intent(context, ManageMediaCategoriesActivity::class.java).putExtra(ManageMediaCategoriesActivity.EXTRA_TYPE, "MOVIE"))

    @Test
    fun movieWhitelistKeepsOrderAndDropsUnticked() {
        // An empty whitelist starts the test from a known state, with the provider order Action
        // then Drama.
        runBlocking { AppPrefs.setMovieCategoryWhitelist(context, "") }
        val screen = movieManager()
        idleMainUntil(what = "rows", detail = { screen.rows() }) { screen.rows() == listOf("Action", "Drama") }
        screen.focusRow("Action")
        // With Action focused, DPAD_RIGHT is expected to move it below Drama, which the saved
        // order then shows.
        screen.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        screen.findViewById<View>(R.id.btnSave).performClick()
        idleMainUntil(what = "saved") { screen.isFinishing }
        // The whitelist is stored as comma-separated category ids in display order: Drama's 11,
        // then Action's 10.
        assertEquals("11,10", runBlocking { AppPrefs.movieCategoryWhitelistFlow(context).first() })
        assertEquals(listOf("Drama", "Action"), runBlocking { repo.listCategories(CatalogType.MOVIE) }.map { it.categoryName })
        // Saving queues the provider bootstrap and metadata warmup.
        for (name in listOf("provider_bootstrap", "metadata_warmup")) {
            // single fails unless exactly one entry exists for the name. The state must still be
            // ENQUEUED, not run.
            assertEquals(WorkInfo.State.ENQUEUED, wm.getWorkInfosForUniqueWork(name).get().single().state)
        }

        val again = movieManager()
        idleMainUntil(what = "saved order") { again.rows() == listOf("Drama", "Action") }
        again.focusRow("Drama")
        // DPAD_CENTER toggles the focused row's checkbox. Unticking Drama leaves only Action in
        // the list once the screen saves.
        again.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(!again.checked("Drama"))
        again.findViewById<View>(R.id.btnSave).performClick()
        idleMainUntil(what = "saved") { again.isFinishing }
        assertEquals(listOf("Action"), runBlocking { repo.listCategories(CatalogType.MOVIE) }.map { it.categoryName })
    }

    @Test
    fun tvCategoriesAndChannelsAreArrangedAndSaved() {
        runBlocking { AppPrefs.setTvCategoryWhitelist(context, "") }
        val cats = open(TvManageCategoriesActivity::class.java)
        idleMainUntil(what = "rows", detail = { cats.rows() }) { cats.rows() == listOf("News", "Sport") }

        // A custom category goes on top; a long OK hides "News"; LEFT moves "Sport" up (within the provider rows).
        dialogAfter { cats.findViewById<View>(R.id.btnNewCategory).performClick() }.apply { input().setText("Evening"); positive() }
        // The custom row carries a star prefix and sits above the provider rows.
        idleMainUntil(what = "custom row") { cats.rows() == listOf("★ Evening", "News", "Sport") }
        val custom = TvCustomCategoryStore.list(context).single { it.name == "Evening" }
        cats.focusRow("News")
        // Holding the key past the system long-press timeout, with 50 ms of margin, turns the OK
        // press into a long press.
        cats.press(KeyEvent.KEYCODE_DPAD_CENTER, holdMs = ViewConfiguration.getLongPressTimeout() + 50L)
        cats.focusRow("Sport")
        cats.press(KeyEvent.KEYCODE_DPAD_LEFT)
        cats.findViewById<View>(R.id.btnSave).performClick()
        // The whitelist holds the custom category's id and then Sport's id 2. The hidden News is
        // left out.
        idleMainUntil(what = "tv whitelist") { runBlocking { AppPrefs.tvCategoryWhitelistFlow(context).first() } == "${custom.id},2" }
        // The screen itself still lists the hidden News, now after Sport.
        assertEquals(listOf("★ Evening", "Sport", "News"), cats.rows())
        // The provider list now shows only "Sport"; the hidden "News" is gone.
        assertEquals(listOf("Sport"), runBlocking { repo.listCategories(CatalogType.LIVE) }.map { it.categoryName })

        // A short OK opens the channel editor of the focused category.
        cats.focusRow("News")
        // A short press starts the channel editor. Its intent is taken from the shadow and used to
        // build that activity.
        cats.press(KeyEvent.KEYCODE_DPAD_CENTER)
        val next = shadowOf(cats).nextStartedActivity
        assertEquals(TvManageChannelsActivity::class.java.name, next.component!!.className)
        val channels = open(TvManageChannelsActivity::class.java, next)
        idleMainUntil(what = "channels") { channels.rows() == listOf("News One", "News Two") }
        channels.focusRow("News One")
        // Moving News One down yields the stored order 102 then 101, kept for category 1, the News
        // category shown here.
        channels.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        channels.findViewById<View>(R.id.btnSave).performClick()
        idleMainUntil(what = "channel order") { runBlocking { AppPrefs.tvChannelOrderFlow(context, 1L).first() } == listOf(102L, 101L) }

        // Selected channels are added to the custom category.
        channels.focusRow("News Two")
        channels.press(KeyEvent.KEYCODE_DPAD_CENTER)
        // The move dialog lists target categories. Its first entry is expected to be Evening,
        // which then holds the checked channel 102.
        dialogAfter { channels.findViewById<View>(R.id.btnMoveSelected).performClick() }.pickItem(0)
        assertEquals(listOf(102L), TvCustomCategoryStore.find(context, custom.id)!!.channelIds)
    }
}
