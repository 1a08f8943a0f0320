/*
 * Drives the Home screen end to end under Robolectric against a MockWebServer that serves a fresh
 * copy of the Xtream test data. Each test logs in during setUp, opens HomeActivity, and works its
 * sections through menu rows, dialogs and list rows. It then idles the main looper until the
 * expected rows, toasts, stored preferences, alarms or started activities appear. The helpers
 * openTvCategory and chooseCategory keep the TV fragment's root view in tv. chooseCategory, and
 * any test that reads rvRight or etSearch, must therefore run after openTvCategory. Every activity
 * opened is recorded in opened so tearDown can close it before the server stops.
 */
package com.example.tviptv.home

import com.example.tviptv.AppTestRunner
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.example.tviptv.R
import android.app.AlarmManager
import com.example.tviptv.AppPrefs
import com.example.tviptv.awaitUniqueWork
import com.example.tviptv.dialogRows
import com.example.tviptv.freshWorkManager
import com.example.tviptv.sync.SyncScheduler
import com.example.tviptv.epg.EpgReminderStore
import java.io.File
import org.robolectric.shadows.ShadowAlarmManager
import com.example.tviptv.chooseRow
import com.example.tviptv.dialogAfter
import com.example.tviptv.input
import com.example.tviptv.library.LibraryStore
import com.example.tviptv.profiles.ProfilesStore
import com.example.tviptv.positive
import com.example.tviptv.text
import com.example.tviptv.ui.TvPlayerActivity
import com.example.tviptv.ui.util.EpgTimeOffsetDialog
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import com.example.tviptv.TestData
import com.example.tviptv.awaitDialog
import com.example.tviptv.closeActivities
import com.example.tviptv.freshAppState
import com.example.tviptv.idleMainUntil
import com.example.tviptv.lastToastText
import com.example.tviptv.loginXtream
import com.example.tviptv.rowAt
import com.example.tviptv.menuRow
import com.example.tviptv.rowTexts
import com.example.tviptv.showSection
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class HomeTest {
    /**
     * A getter rather than a stored value, so each use reads the application Robolectric has set
     * up for the running test.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    private lateinit var server: MockWebServer
    /**
     * JUnit builds a new instance for each test, so each test gets its own copy of the data;
     * fullEpgSetsAReminder overwrites xtream/epg.json in it without touching other tests.
     */
    private val data = TestData.copy()

    @Before
    fun setUp() {
        // App state is reset before the server starts and the login runs, so the stored login is
        // the only one present when Home opens.
        freshAppState()
        server = TestData.xtream(data)
        loginXtream(context, server)
    }

    /**
     * Filled by openHome; tearDown closes every controller listed here.
     */
    private val opened = mutableListOf<org.robolectric.android.controller.ActivityController<*>>()
    /**
     * Set by openHome; the channel tests read it through shadowOf(home) to see which activity a
     * click started.
     */
    private lateinit var home: HomeActivity

    /** Home and its sections are closed, so none of their work runs on into the next test. */
    @After
    fun tearDown() {
        closeActivities(opened)
        server.shutdown()
    }

    /**
     * Delegates to the shared openHome with this test's opened list and also keeps the result in
     * home, so later checks on started activities need no argument.
     */
    private fun openHome(): HomeActivity = com.example.tviptv.openHome(opened).also { home = it }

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
        // Each pair clicks its menu title and checks that the matching fragment class is shown;
        // Exit is left out of the list because it ends the activity and is tested last.
        for ((title, type) in sections) showSection(home, title, type)
        // Logged in and with no sync running: neither the missing-login text nor the sync panel's parts show.
        assertTrue(!home.findViewById<View>(R.id.tvMissingCreds).isShown && !home.findViewById<View>(R.id.syncProgressTitle).isShown)
        menuRow(home, R.string.nav_exit).performClick()
        // Exit only asks first; nothing finishes until the dialog's positive button is pressed.
        val exit = awaitDialog()
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling the main looper lets any work queued by the click run before isFinishing is read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(home.isFinishing)
    }

    /**
     * Produces a long press through the real touch path rather than performLongClick: DOWN at (1,
     * 1) with time 0, the main looper advanced 2500 ms so the view's long-press timer fires, then
     * UP with event time 2500.
     */
    private fun hold(row: View) {
        row.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        row.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 2500, android.view.MotionEvent.ACTION_UP, 1f, 1f, 0))
    }

    /** J10: holding TV or Movies refreshes that section from the provider. */
    @Test
    fun longPressRefreshesSection() {
        val home = openHome()
        // Snapshot of requests so far; the refresh must send at least one more request to the
        // MockWebServer.
        val before = server.requestCount
        hold(menuRow(home, R.string.nav_tv))
        val tv = context.getString(R.string.nav_tv)
        // The toast text is the refreshed string formatted with the section's own title, here the
        // TV label.
        idleMainUntil(what = "TV refreshed") { lastToastText().contains(context.getString(R.string.runtime_value_refreshed, tv)) }
        assertTrue(server.requestCount > before)

        // For Movies only the background-refresh toast is checked; no request count is compared.
        hold(menuRow(home, R.string.nav_movies))
        val movies = context.getString(R.string.nav_movies)
        idleMainUntil(what = "Movies refresh started") {
            lastToastText().contains(context.getString(R.string.runtime_value_refresh_running_background, movies))
        }
    }

    /**
     * Root view of the TvFragment, set by openTvCategory and read by chooseCategory and the tests.
     */
    private lateinit var tv: View

    /** Home > TV with the category titled [category] chosen; returns the channel list. */
    private fun openTvCategory(category: String): RecyclerView {
        // Opens a fresh Home, so each test calls openTvCategory at most once.
        val home = openHome()
        tv = showSection(home, R.string.nav_tv, TvFragment::class.java).requireView()
        return chooseCategory(category)
    }

    private fun chooseCategory(category: String): RecyclerView {
        // rvLeft holds the categories; rvRight, returned below, holds the chosen category's
        // channels.
        val left = tv.findViewById<RecyclerView>(R.id.rvLeft)
        // The first argument lengthens the wait, because the categories must first be loaded from
        // the server before a row can match.
        idleMainUntil(60_000, "TV category $category") { left.rowTexts().any { it.contains(category) } }
        // Matches by contains and clicks the first match, so a title that is part of an earlier
        // row's text would choose that row instead.
        left.rowAt(left.rowTexts().indexOfFirst { it.contains(category) }).performClick()
        // The click does not refill the list at once; callers wait on the returned list with
        // awaitRows.
        return tv.findViewById(R.id.rvRight)
    }

    /** Answers the PIN prompt that [action] opens with [pin]. */
    private fun enterPin(pin: String, action: () -> Unit) = dialogAfter(action).apply { input().setText(pin); positive() }

    /**
     * Order matters: row i must contain titles[i] and the counts must be equal, so ("News Two",
     * "News One") checks a reordering. With no titles it waits for an empty list. detail hands the
     * current row texts to idleMainUntil.
     */
    private fun RecyclerView.awaitRows(vararg titles: String) =
        idleMainUntil(what = "rows ${titles.toList()}", detail = { rowTexts() }) {
            rowTexts().let { rows -> rows.size == titles.size && rows.zip(titles).all { (row, title) -> row.contains(title) } }
        }

    /** J11: choosing a TV category lists that category's channels. */
    @Test
    fun tvCategoryListsItsChannels() {
        // Sport holds one channel in the test data, so exactly one row is expected.
        openTvCategory("Sport").awaitRows("Sport One")
    }

    /** J11: a locked category opens only with the profile's PIN; typing in the search filters the channels. */
    @Test
    fun lockedCategoryAsksForThePinAndSearchFilters() {
        // The PIN and the lock are stored before Home opens, so the TV section reads them on its
        // first load; live category 2 is the one the test then expects to prompt, Sport.
        runBlocking {
            val profile = ProfilesStore.activeProfile(context)
            ProfilesStore.setPin(context, profile.id, "2468")
            ProfilesStore.setLockedCategories(context, profile.id, live = listOf(2L), movies = emptyList(), series = emptyList())
        }
        // News is not locked, so it opens without a prompt and fills the list used for the rest of
        // the test.
        val channels = openTvCategory("News")
        channels.awaitRows("News One", "News Two")
        // A wrong PIN keeps the channels shown before; the right one lists the locked category's.
        enterPin("1111") { chooseCategory("Sport") }
        idleMainUntil(what = "wrong PIN") { lastToastText().contains(text(R.string.runtime_wrong_pin_fb524178)) }
        channels.awaitRows("News One", "News Two")
        enterPin("2468") { chooseCategory("Sport") }
        channels.awaitRows("Sport One")

        // After unlocking, News is chosen again so the search runs on its two channels.
        chooseCategory("News").awaitRows("News One", "News Two")
        // The lowercase query "two" must still leave News Two, so the filter ignores case.
        tv.findViewById<android.widget.EditText>(R.id.etSearch).setText("two")
        channels.awaitRows("News Two")
    }

    /** J12: OK on a channel opens it full screen in the live player, with the category's channels to zap through. */
    @Test
    fun channelOpensFullScreenInTheLivePlayer() {
        val channels = openTvCategory("News")
        channels.awaitRows("News One", "News Two")
        // Row 1 is News Two, channel 102.
        channels.rowAt(1).performClick()
        // peek leaves the started intent in place; nextStartedActivity on the following line takes
        // it.
        idleMainUntil(what = "live player") { shadowOf(home).peekNextStartedActivity() != null }
        val started = shadowOf(home).nextStartedActivity
        assertEquals(TvPlayerActivity::class.java.name, started.component?.className)
        assertEquals(102L, started.getLongExtra("extra_content_id", 0))
        // The live index is the row's position in the category list (1 here), which the player
        // uses to zap through that list.
        assertEquals(1, started.getIntExtra("extra_live_index", -1))
        assertTrue(started.getStringExtra("extra_url").orEmpty().contains("/102."))
    }

    /** J14: a pinned channel is listed first and under Pinned channels; a hidden one leaves the list. */
    @Test
    fun channelsArePinnedAndHidden() {
        val channels = openTvCategory("News")
        channels.awaitRows("News One", "News Two")
        // Long-pressing a channel opens its action menu; pinning News Two moves it ahead of News
        // One.
        dialogAfter { channels.rowAt(1).performLongClick() }
        chooseRow(text(R.string.runtime_pin_channel))
        channels.awaitRows("News Two", "News One")
        // After pinning, row 1 is News One, so hiding it leaves only News Two in News.
        dialogAfter { channels.rowAt(1).performLongClick() }
        chooseRow(text(R.string.runtime_hide_channel))
        channels.awaitRows("News Two")
        // The Pinned channels entry is chosen like any category, by its localized title.
        chooseCategory(text(R.string.runtime_pinned_channels)).awaitRows("News Two")
    }

    /** J14: on the account carried over from the single login, a channel hidden there is shown again. */
    @Test
    fun aChannelHiddenBeforeAccountsIsShownAgain() {
        runBlocking {
            // The saved credentials are read first, because removeAll clears the accounts and they
            // must be saved again for ensureMigrated to build the account from the single login.
            val creds = AppPrefs.credsFlow(context).first()!!
            com.example.tviptv.providers.ProviderAccountsStore.removeAll(context)
            AppPrefs.saveCreds(context, creds)
            com.example.tviptv.providers.ProviderAccountsStore.ensureMigrated(context)
        }
        // commit writes synchronously, so the hidden entry "tv:102" for News Two is on disk before
        // Home reads it.
        context.getSharedPreferences("faza3_user_lists_v1", 0).edit().putStringSet("hidden", setOf("tv:102")).commit()
        val channels = openTvCategory("News")
        // News Two is hidden at first, so only News One shows; it then appears under Hidden
        // channels until it is unhidden.
        channels.awaitRows("News One")
        chooseCategory(text(R.string.runtime_hidden_channels)).awaitRows("News Two")
        dialogAfter { channels.rowAt(0).performLongClick() }
        chooseRow(text(R.string.runtime_unhide_channel))
        chooseCategory("News").awaitRows("News One", "News Two")
    }

    /** J14, J16: a channel moved down shows and stays in its new place; a locked channel opens only with the PIN. */
    @Test
    fun channelIsMovedAndLocked() {
        // Only a PIN is set; no category is locked, so News opens freely and the lock is applied
        // to one channel later.
        runBlocking { ProfilesStore.setPin(context, ProfilesStore.activeProfile(context).id, "2468") }
        val channels = openTvCategory("News")
        channels.awaitRows("News One", "News Two")
        dialogAfter { channels.rowAt(0).performLongClick() }
        // Move channel opens a second dialog, so it is chosen through dialogAfter as well; moving
        // News One down swaps the two rows.
        dialogAfter { chooseRow(text(R.string.runtime_move_channel)) }
        chooseRow(text(R.string.runtime_move_down))
        channels.awaitRows("News Two", "News One")
        // The new order is also persisted under key 1L as ids [102, 101]; the wait checks the
        // store, not only the list.
        idleMainUntil(what = "order saved") { runBlocking { AppPrefs.tvChannelOrderFlow(context, 1L).first() } == listOf(102L, 101L) }

        // Row 0 is now News Two (102), so that is the channel that gets locked.
        dialogAfter { channels.rowAt(0).performLongClick() }
        chooseRow(text(R.string.runtime_lock_channel))
        idleMainUntil(what = "locked") { lastToastText().contains(text(R.string.runtime_channel_locked)) }
        enterPin("1111") { channels.rowAt(0).performClick() }
        idleMainUntil(what = "wrong PIN") { lastToastText().contains(text(R.string.runtime_wrong_pin_fb524178)) }
        // nextStartedActivity takes the next intent, so null proves the wrong PIN started no
        // player.
        assertEquals(null, shadowOf(home).nextStartedActivity)
        enterPin("2468") { channels.rowAt(0).performClick() }
        idleMainUntil(what = "live player") { shadowOf(home).peekNextStartedActivity() != null }
        assertEquals(102L, shadowOf(home).nextStartedActivity.getLongExtra("extra_content_id", 0))
        // Leaving News and choosing it again shows the moved order still holds when the list is
        // rebuilt.
        chooseCategory("Sport").awaitRows("Sport One")
        chooseCategory("News").awaitRows("News Two", "News One")
    }

    /** J15: the EPG time offset chosen from a channel's menu is saved. */
    @Test
    fun epgTimeOffsetIsSaved() {
        val channels = openTvCategory("News")
        channels.awaitRows("News One", "News Two")
        dialogAfter { channels.rowAt(0).performLongClick() }
        // The menu row's label embeds the current offset, formatted by EpgTimeOffsetDialog for 0
        // minutes, so the text is built the same way to match it.
        dialogAfter { chooseRow(text(R.string.runtime_epg_time_offset_action_value, EpgTimeOffsetDialog.format(context, 0))) }
        // The +60 minutes row is chosen, and the stored shift must become 60.
        chooseRow(text(R.string.runtime_plus_value_minutes, 60))
        idleMainUntil(what = "offset saved") { runBlocking { AppPrefs.epgTimeShiftMinutesFlow(context).first() } == 60 }
    }

    /**
     * J16: a renamed channel shows its new name on its row at once, and its own again once restored;
     * a favourite is stored and listed under Favorites, and leaves that list at once when unfavourited.
     */
    @Test
    fun channelIsRenamedAndMadeFavourite() {
        val channels = openTvCategory("News")
        channels.awaitRows("News One", "News Two")
        dialogAfter { channels.rowAt(1).performLongClick() }
        // Rename opens an input dialog; its positive button saves the new title for News Two, and
        // its neutral button, used below, restores the channel's own name.
        val rename = dialogAfter { chooseRow(text(R.string.runtime_rename_d3f4cb89)) }
        rename.input().setText("Headlines")
        rename.positive()
        channels.awaitRows("News One", "Headlines")
        dialogAfter { channels.rowAt(1).performLongClick() }
        dialogAfter { chooseRow(text(R.string.runtime_rename_d3f4cb89)) }.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        channels.awaitRows("News One", "News Two")
        dialogAfter { channels.rowAt(0).performLongClick() }
        chooseRow(text(R.string.runtime_add_remove_favorite))
        // Favouriting News One must store exactly one favourite, id 101.
        idleMainUntil(what = "favourite stored") { runBlocking { LibraryStore.favoritesFlow(context).first() }.map { it.id } == listOf(101L) }
        chooseCategory(text(R.string.runtime_favorites_label)).awaitRows("News One")
        dialogAfter { channels.rowAt(0).performLongClick() }
        chooseRow(text(R.string.runtime_add_remove_favorite))
        // The Favorites category is still chosen, so unfavouriting News One must empty the list at
        // once.
        channels.awaitRows()
    }

    /** J13: a later programme in a channel's full EPG gets a reminder and its alarm. */
    @Test
    fun fullEpgSetsAReminder() {
        // EPG times here are seconds: the current time is cut down to a whole minute and moved one
        // hour ahead. For example 90_061_000 ms gives 1501 minutes, 90_060 s, then 93_660 s. The
        // reminder and its alarm are expected at start * 1000 ms.
        val start = System.currentTimeMillis() / 60_000 * 60 + 3600
        // The programme is written for channel 101 (News One) before Home opens, lasting one hour.
        File(data, "xtream/epg.json").writeText(
            """{"101": [{"title": "Evening Show", "description": "Talk", "start": $start, "stop": ${start + 3600}}]}"""
        )
        // Exact alarms are allowed so the reminder's alarm can be checked at its precise trigger
        // time.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val channels = openTvCategory("News")
        channels.awaitRows("News One", "News Two")
        dialogAfter { channels.rowAt(0).performLongClick() }
        chooseRow(text(R.string.runtime_full_epg_reminder))
        // The full EPG is loaded before its dialog lists programmes, so the wait is on the
        // dialog's rows.
        idleMainUntil(what = "full EPG") { dialogRows().any { it.contains("Evening Show") } }
        dialogAfter { chooseRow("Evening Show") }
        chooseRow(text(R.string.runtime_set_reminder))
        idleMainUntil(what = "reminder") { runBlocking { EpgReminderStore.list(context) }.isNotEmpty() }
        val reminder = runBlocking { EpgReminderStore.list(context) }.single()
        assertEquals("Evening Show" to "News One", reminder.programTitle to reminder.channelTitle)
        assertEquals(start * 1000, reminder.startMs)
        val alarms = shadowOf(home.getSystemService(AlarmManager::class.java))
        idleMainUntil(what = "alarm") { alarms.scheduledAlarms.isNotEmpty() }
        assertEquals(start * 1000, alarms.scheduledAlarms.single().triggerAtTime)
    }

    /** J25: a query lists the provider's matching TV channels; an empty one lists nothing. */
    @Test
    fun searchListsMatchesAndAnEmptyQueryNothing() {
        val search = openSearch()
        val results = search.findViewById<RecyclerView>(R.id.rvSearchResults)
        find(search, "news")
        // Both News channels must be listed, in the order News One then News Two.
        idleMainUntil(60_000, "TV results", detail = { results.rowTexts() }) {
            results.rowTexts().let { it.size == 2 && it[0].contains("News One") && it[1].contains("News Two") }
        }
        find(search, "")
        // An empty query must clear the results and show the empty-state view.
        idleMainUntil(what = "no results") { results.rowTexts().isEmpty() && search.findViewById<View>(R.id.tvSearchEmpty).isShown }
    }

    /** J25: in the Movies and Series modes a query lists the provider's movie and series, by their shown titles. */
    @Test
    fun searchListsMoviesAndSeries() {
        // The provider's movies and series are searched in the catalog the warmup after category setup imports.
        val wm = freshWorkManager(context)
        // The startup categories are stored before the warmup runs, since it runs right after.
        runBlocking { AppPrefs.setStartupCategories(context, "11", "20") }
        SyncScheduler.runPostDefaultCatalogWarmup(context, replace = true)
        awaitUniqueWork(wm, "startup_catalog_warmup")
        val search = openSearch()
        val results = search.findViewById<RecyclerView>(R.id.rvSearchResults)
        for ((mode, query, title) in listOf(
            Triple(R.id.btnSearchMovies, "quiet", "Quiet House (2019)"), Triple(R.id.btnSearchSeries, "harbor", "Harbor Files"),
        )) {
            // Each mode button switches what the query searches before it is sent.
            search.findViewById<View>(mode).performClick()
            find(search, query)
            // Exactly one row must match, carrying the shown title, for example "Quiet House
            // (2019)" for "quiet".
            idleMainUntil(60_000, title, detail = { results.rowTexts() }) { results.rowTexts().singleOrNull()?.contains(title) == true }
        }
    }

    /**
     * Opens a fresh Home, which also sets home, and returns the Search fragment's root view.
     */
    private fun openSearch() = showSection(openHome(), R.string.nav_search, SearchFragment::class.java).requireView()

    /**
     * Only typing does not search; the execute button sends the query, including an empty one.
     */
    private fun find(search: View, query: String) {
        search.findViewById<android.widget.EditText>(R.id.etProviderSearch).setText(query)
        search.findViewById<View>(R.id.btnExecuteSearch).performClick()
    }
}
