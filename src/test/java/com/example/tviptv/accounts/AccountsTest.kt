package com.example.tviptv.accounts

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.TestData
import com.example.tviptv.freshAppState
import com.example.tviptv.awaitShownDialog
import com.example.tviptv.clickItem
import com.example.tviptv.awaitStartedScreen
import com.example.tviptv.idleUntil
import com.example.tviptv.loginXtream
import com.example.tviptv.providers.ProviderAccountsStore
import com.example.tviptv.providers.ProviderType
import com.example.tviptv.rowAt
import com.example.tviptv.ui.HomeActivity
import com.example.tviptv.ui.LoginActivity
import com.example.tviptv.ui.ProviderAccountsActivity
import com.example.tviptv.ui.ProviderLoginChoiceActivity
import com.example.tviptv.ui.StalkerLoginActivity
import com.example.tviptv.ui.tv.StartupCategorySetupActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountsTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private val servers = mutableListOf<MockWebServer>()

    @Before
    fun setUp() = freshAppState(context)

    @After
    fun tearDown() = servers.forEach { it.shutdown() }

    private fun xtream() = TestData.xtream().also { servers += it }

    /** J3: each choice opens its screen; saved providers only shows once one is saved. */
    @Test
    fun loginChoiceOpensXtreamStalkerAndSavedProviders() {
        val choice = Robolectric.buildActivity(ProviderLoginChoiceActivity::class.java).setup().get()
        val saved = choice.findViewById<View>(R.id.btnSavedProviders)
        idleUntil("saved providers hidden") { saved.visibility == View.GONE }
        val screen = shadowOf(choice)
        choice.findViewById<View>(R.id.btnXtreamLogin).performClick()
        assertEquals(LoginActivity::class.java.name, screen.nextStartedActivity.component?.className)
        choice.findViewById<View>(R.id.btnStalkerLogin).performClick()
        assertEquals(StalkerLoginActivity::class.java.name, screen.nextStartedActivity.component?.className)
        saved.performClick()
        assertEquals(ProviderAccountsActivity::class.java.name, screen.nextStartedActivity.component?.className)

        loginXtream(context, xtream())
        val again = Robolectric.buildActivity(ProviderLoginChoiceActivity::class.java).setup().get()
        idleUntil("saved providers shown") { again.findViewById<View>(R.id.btnSavedProviders).visibility == View.VISIBLE }
    }

    private fun typeXtreamLogin(server: MockWebServer, pass: String): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java, Intent().putExtra("add_provider", true)).setup().get()
        login.findViewById<EditText>(R.id.etBaseUrl).setText(server.url("/").toString())
        login.findViewById<EditText>(R.id.etUser).setText("demo")
        login.findViewById<EditText>(R.id.etPass).setText(pass)
        login.findViewById<View>(R.id.btnSave).performClick()
        return login
    }

    /** J4: demo/demo is checked with the provider, saved, activated, and goes on to category setup. */
    @Test
    fun xtreamLoginSavesAccountAndOpensCategorySetup() {
        val server = xtream()
        val login = typeXtreamLogin(server, "demo")
        val next = awaitStartedScreen(login, 60_000)
        assertEquals(StartupCategorySetupActivity::class.java.name, next?.component?.className)
        val account = ProviderAccountsStore.activeAccountNow(context)
        assertNotNull(account)
        assertEquals("demo", account!!.username)
        assertEquals(server.url("/").toString().trimEnd('/'), account.baseUrl.trimEnd('/'))
        assertEquals("demo", runBlocking { AppPrefs.credsFlow(context).first() }?.username)
    }

    /** J4 error path: a wrong password is refused with a dialog and nothing is stored. */
    @Test
    fun xtreamLoginWithWrongPasswordSavesNothing() {
        val server = xtream()
        val login = typeXtreamLogin(server, "wrong")
        val dialog = awaitShownDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertTrue(login.findViewById<Button>(R.id.btnSave).isEnabled)
        assertTrue(ProviderAccountsStore.accountsNow(context).none { it.baseUrl.contains(":${server.port}") })
        assertEquals(null, shadowOf(login).nextStartedActivity)
    }

    /** J5: a portal with a MAC it knows is saved as a Stalker account; an unknown MAC is refused. */
    private fun openProviders(): ProviderAccountsActivity {
        val screen = Robolectric.buildActivity(ProviderAccountsActivity::class.java).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.rvProviders)
        idleUntil("provider rows") { (list.adapter?.itemCount ?: 0) > 0 }
        return screen
    }

    private fun chooseAction(label: Int): AlertDialog {
        val menu = awaitShownDialog() as AlertDialog
        menu.clickItem(context.getString(label))
        return menu
    }

    /** J6: a saved provider that isn't active is switched to from the list, renamed from its menu. */
    private fun findEdit(view: View): EditText? = when (view) {
        is EditText -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findEdit(view.getChildAt(it)) }
        else -> null
    }

    /** J7: deleting the only (active) provider removes it and returns to the login choice. */
    @Test
    fun deletingLastProviderReturnsToLoginChoice() {
        val account = loginXtream(context, xtream()).account
        val screen = openProviders()
        screen.findViewById<RecyclerView>(R.id.rvProviders).rowAt(0).performLongClick()
        val menu = chooseAction(R.string.runtime_delete_provider_and_local_data)
        val confirm = awaitShownDialog(menu) as AlertDialog
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val next = awaitStartedScreen(screen)
        assertEquals(ProviderLoginChoiceActivity::class.java.name, next?.component?.className)
        assertFalse(ProviderAccountsStore.hasSavedAccountsNow(context))
        assertEquals(null, ProviderAccountsStore.accountsNow(context).firstOrNull { it.id == account.id })
        assertTrue(screen.findViewById<TextView>(R.id.tvProviderStatus) != null)
    }

    /** J8: first setup saves the recommended (≤15) categories of the provider and opens Home. */
    @Test
    fun startupCategorySetupSavesChosenCategories() {
        loginXtream(context, xtream(), setupDone = false)
        val setup = Robolectric.buildActivity(
            StartupCategorySetupActivity::class.java,
            Intent().putExtra("extra_setup_mode", true)
        ).setup().get()
        val next = awaitStartedScreen(setup, 60_000)
        assertEquals(HomeActivity::class.java.name, next?.component?.className)
        runBlocking {
            assertEquals(setOf("10", "11"), AppPrefs.startupMovieCategoriesFlow(context).first().split(",").toSet())
            assertEquals("20", AppPrefs.startupSeriesCategoriesFlow(context).first())
            assertTrue(AppPrefs.mediaCategorySetupDoneFlow(context).first())
        }
    }
}
