package com.example.tviptv.tv

import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.TestData
import com.example.tviptv.awaitShownDialog
import com.example.tviptv.clickItem
import com.example.tviptv.faza3.Faza3Kind
import com.example.tviptv.faza3.Faza3UserLists
import com.example.tviptv.freshAppState
import com.example.tviptv.idleUntil
import com.example.tviptv.library.LibraryStore
import com.example.tviptv.loginXtream
import com.example.tviptv.profiles.ContentLockStore
import com.example.tviptv.profiles.ProfilesStore
import com.example.tviptv.rowAt
import com.example.tviptv.ui.HomeActivity
import com.example.tviptv.ui.TvPlayerActivity
import com.example.tviptv.ui.screens.TvFragment
import com.example.tviptv.ui.util.EpgTimeOffsetDialog
import com.example.tviptv.util.RenameStore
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TvTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private lateinit var server: MockWebServer
    private lateinit var home: HomeActivity
    private lateinit var tv: TvFragment

    @Before
    fun setUp() {
        freshAppState(context)
        server = TestData.xtream()
        loginXtream(context, server)
        runBlocking { ProfilesStore.setPin(context, "default", "1234") }
    }

    @After
    fun tearDown() = server.shutdown()

    private fun titles() = tv.visibleChannels.map { it.title }

    /** Opens Home > TV; the first provider category (News) opens by itself. */
    private fun openTv() {
        home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.openTv()
        idleUntil("TV channels") {
            (home.supportFragmentManager.findFragmentByTag("home:tv") as? TvFragment)?.visibleChannels?.isNotEmpty() == true
        }
        tv = home.supportFragmentManager.findFragmentByTag("home:tv") as TvFragment
        assertEquals(listOf("News One", "News Two"), titles())
    }

    private fun left() = tv.requireView().findViewById<RecyclerView>(R.id.rvLeft)
    private fun right() = tv.requireView().findViewById<RecyclerView>(R.id.rvRight)

    /** Left rows: six built-in lists, then the provider categories News and Sport. */
    private fun openSport() = left().rowAt(7).performClick()

    private fun channelMenu(index: Int): AlertDialog {
        right().rowAt(index).performLongClick()
        return awaitShownDialog() as AlertDialog
    }

    private fun pin(entered: String) {
        val prompt = awaitShownDialog() as AlertDialog
        findEdit(prompt.window!!.decorView)!!.setText(entered)
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    private fun findEdit(view: android.view.View): EditText? = when (view) {
        is EditText -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findEdit(view.getChildAt(it)) }
        else -> null
    }

    /** J11: choosing a category shows its channels and the search box filters them. */
    @Test
    fun categoryPickAndFilter() {
        openTv()
        openSport()
        idleUntil("Sport channels") { titles() == listOf("Sport One") }
        left().rowAt(6).performClick()
        idleUntil("News channels") { titles().size == 2 }
        tv.requireView().findViewById<EditText>(R.id.etSearch).setText("two")
        idleUntil("filtered") { titles() == listOf("News Two") }
    }

    /** J11: a locked category asks for the PIN; a wrong PIN keeps the previous category. */
    @Test
    fun lockedCategoryNeedsPin() {
        runBlocking { ProfilesStore.setLockedCategories(context, "default", listOf(2L), emptyList(), emptyList()) }
        openTv()
        openSport()
        pin("0000")
        idleUntil("back on News") { titles() == listOf("News One", "News Two") && tv.currentLeft?.id == "1" }
        openSport()
        pin("1234")
        idleUntil("Sport unlocked") { titles() == listOf("Sport One") }
    }

    /** J12: OK on a channel opens the live player full screen on that channel's stream. */
    @Test
    fun channelOpensFullscreenPlayer() {
        openTv()
        right().rowAt(1).performClick()
        var started: android.content.Intent? = null
        idleUntil("player") { shadowOf(home).nextStartedActivity?.also { started = it } != null }
        assertEquals(TvPlayerActivity::class.java.name, started!!.component?.className)
        assertTrue(started!!.getStringExtra("extra_url")!!.endsWith("/live/demo/demo/102.m3u8"))
        assertEquals(1, started!!.getIntExtra("extra_live_index", -1))
        assertEquals(102L, runBlocking { AppPrefs.lastLiveIdFlow(context).first() })
    }

    /** J14: pin, hide and move a channel from its long-press menu. */
    @Test
    fun pinHideAndMoveChannel() {
        openTv()
        channelMenu(0).clickItem(context.getString(R.string.runtime_move_channel))
        (awaitShownDialog() as AlertDialog).clickItem(context.getString(R.string.runtime_move_to_bottom))
        idleUntil("order saved") { runBlocking { AppPrefs.tvChannelOrderFlow(context, 1L).first() } == listOf(102L, 101L) }

        channelMenu(1).clickItem(context.getString(R.string.runtime_pin_channel))
        assertTrue(Faza3UserLists.isPinned(context, Faza3Kind.TV, 102L))

        channelMenu(0).clickItem(context.getString(R.string.runtime_hide_channel))
        idleUntil("hidden") { titles().size == 1 }
        assertTrue(Faza3UserLists.isHidden(context, Faza3Kind.TV, tv.channelsAll.first { it.title !in titles() }.id))
    }

    /** J15: the EPG time offset chosen from a channel's menu is saved. */
    @Test
    fun epgTimeOffset() {
        openTv()
        val label = context.getString(R.string.runtime_epg_time_offset_action_value, EpgTimeOffsetDialog.format(context, 0))
        val menu = channelMenu(0)
        menu.clickItem(label)
        val offsets = awaitShownDialog(menu) as AlertDialog
        offsets.clickItem(context.getString(R.string.runtime_plus_value_minutes, 60))
        idleUntil("offset saved") { runBlocking { AppPrefs.epgTimeShiftMinutesFlow(context).first() }.toInt() == 60 }
    }

    /** J16: favourite, rename and lock a channel from its menu. */
    @Test
    fun favouriteRenameAndLockChannel() {
        openTv()
        val channel = tv.visibleChannels[0]
        channelMenu(0).clickItem(context.getString(R.string.runtime_add_remove_favorite))
        idleUntil("favourite") { runBlocking { LibraryStore.favoritesFlow(context).first() }.any { it.key == channel.key } }

        val menu = channelMenu(0)
        menu.clickItem(context.getString(R.string.runtime_rename_d3f4cb89))
        val rename = awaitShownDialog(menu) as AlertDialog
        findEdit(rename.window!!.decorView)!!.setText("Morning News")
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("Morning News", RenameStore.displayTitle(context, channel))

        assertFalse(ContentLockStore.isLocked(context, channel))
        channelMenu(0).clickItem(context.getString(R.string.runtime_lock_channel))
        idleUntil("locked") { ContentLockStore.isLocked(context, channel) }
    }
}
