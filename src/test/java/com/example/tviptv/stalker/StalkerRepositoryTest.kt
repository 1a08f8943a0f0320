/*
 * Tests a Stalker portal login against the Stalker server from TestData, once directly through
 * StalkerRepository and once through the login screen, the category chooser, Home and TvFragment.
 * JUnit builds a new instance for each test, so each test gets its own server and its own `opened`
 * list. Each activity a test builds is added to `opened`, and tearDown closes those activities and
 * then shuts the server down.
 */
package com.example.tviptv.stalker

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.example.tviptv.AppTestRunner
import com.example.tviptv.R
import com.example.tviptv.TestData
import com.example.tviptv.TestKeyStore
import com.example.tviptv.awaitStartedScreen
import com.example.tviptv.closeActivities
import com.example.tviptv.freshAppState
import com.example.tviptv.freshWorkManager
import com.example.tviptv.idleMainUntil
import com.example.tviptv.lastToastText
import com.example.tviptv.providers.ProviderAccountsStore
import com.example.tviptv.rowAt
import com.example.tviptv.rowTexts
import com.example.tviptv.showSection
import com.example.tviptv.text
import com.example.tviptv.ui.HomeActivity
import com.example.tviptv.ui.StalkerLoginActivity
import com.example.tviptv.ui.screens.TvFragment
import com.example.tviptv.ui.tv.StartupCategorySetupActivity
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** A Stalker portal login and its channel list, against the Stalker stand-in. */
@RunWith(AppTestRunner::class)
class StalkerRepositoryTest {
    private val server = TestData.stalker()
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Initialisers and init blocks run in the order they are written, so the key store is
     * installed after the server and context exist and before `portal` is built.
     */
    init {
        TestKeyStore.install()
    }
    /**
     * Base URL under the server's /stalker_portal/c/ path; the first two tests give it to
     * StalkerRepository, and the third types it into the login screen.
     */
    private val portal = server.url("/stalker_portal/c/").toString()

    private val opened = mutableListOf<ActivityController<*>>()

    @After
    fun tearDown() {
        // The activities are closed first and the server is shut down after them.
        closeActivities(opened)
        server.shutdown()
    }

    @Test
    fun loginListsThePortalChannels() = runBlocking {
        // The MAC ending 00:01 is the one this server accepts; unknownMacIsRefused uses the one
        // ending 00:99, which validate rejects.
        val repo = StalkerRepository(context, portal, "00:1A:79:00:00:01", "account-1")
        assertTrue(repo.validate())
        // single() fails unless the portal reports exactly one live category.
        val news = repo.liveCategories().single()
        assertEquals("News", news.categoryName)
        // The category id from liveCategories is passed straight to liveStreams, so both calls
        // must use the same ids.
        assertEquals(listOf("Portal News"), repo.liveStreams(news.categoryId).map { it.name })
    }

    @Test
    fun unknownMacIsRefused() {
        val repo = StalkerRepository(context, portal, "00:1A:79:00:00:99", "account-2")
        // validate is a suspend call; runBlocking inside the lambda lets assertThrows catch the
        // IOException it throws.
        assertThrows(IOException::class.java) { runBlocking { repo.validate() } }
    }

    /** J5: the login screen refuses a malformed MAC; a valid one typed with '-' in lower case is saved, and Home lists the portal's channels. */
    @Test
    fun loginScreenSavesThePortalAndHomeListsItsChannels() {
        // Shared app state and WorkManager are reset before the screens run.
        freshAppState()
        freshWorkManager(context)
        val login = Robolectric.buildActivity(StalkerLoginActivity::class.java).setup().also { opened += it }.get()
        login.findViewById<EditText>(R.id.etPortalUrl).setText(portal)
        val mac = login.findViewById<EditText>(R.id.etMacAddress)
        // This MAC has five groups instead of six, so Save must show the invalid-MAC toast instead
        // of logging in.
        mac.setText("00:1A:79:00:00")
        login.findViewById<View>(R.id.btnSave).performClick()
        assertTrue(lastToastText().contains(text(R.string.runtime_enter_a_valid_provider_issued_mac_for_6fd6c0a2)))
        mac.setText("00-1a-79-00-00-01")
        login.findViewById<View>(R.id.btnSave).performClick()
        // Waits up to 60 s for the login screen to start its next screen; the !! fails the test if
        // no screen was started.
        val setup = awaitStartedScreen(login, 60_000)!!
        assertEquals(StartupCategorySetupActivity::class.java.name, setup.component?.className)
        assertEquals("00:1A:79:00:00:01", ProviderAccountsStore.activeAccountNow(context)?.username)

        // The chooser is built from the intent that login started, so it gets whatever extras
        // login put on that intent.
        val chooser = Robolectric.buildActivity(StartupCategorySetupActivity::class.java, setup).setup().also { opened += it }.get()
        assertEquals(HomeActivity::class.java.name, awaitStartedScreen(chooser, 60_000)?.component?.className)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().also { opened += it }.get()
        val tv = showSection(home, R.string.nav_tv, TvFragment::class.java).requireView()
        val left = tv.findViewById<RecyclerView>(R.id.rvLeft)
        // Polls until a left-hand row contains "News"; the detail lambda supplies the current row
        // texts.
        idleMainUntil(60_000, "portal genre", detail = { left.rowTexts() }) { left.rowTexts().any { it.contains("News") } }
        // Clicking the News row fills the right-hand list, and the next wait requires it to hold
        // exactly one row, "Portal News".
        left.rowAt(left.rowTexts().indexOfFirst { it.contains("News") }).performClick()
        val channels = tv.findViewById<RecyclerView>(R.id.rvRight)
        idleMainUntil(60_000, "portal channels", detail = { channels.rowTexts() }) { channels.rowTexts().singleOrNull()?.contains("Portal News") == true }
    }
}
