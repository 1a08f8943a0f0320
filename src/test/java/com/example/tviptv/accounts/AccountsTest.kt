package com.example.tviptv.accounts

import com.example.tviptv.AppTestRunner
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
import com.example.tviptv.awaitDialog
import com.example.tviptv.clickItem
import com.example.tviptv.input
import com.example.tviptv.positive
import com.example.tviptv.awaitStartedScreen
import com.example.tviptv.idleMainUntil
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class AccountsTest {
    /**
     * A getter rather than a stored value, so each use reads the application of the test that is
     * running now.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    private val servers = mutableListOf<MockWebServer>()

    @Before
    fun setUp() = freshAppState()

    @After
    fun tearDown() = servers.forEach { it.shutdown() }

    /**
     * Each call starts a separate server on its own port with its own copy of the sample data, so
     * two calls give two providers with different base URLs.
     */
    private fun xtream() = TestData.xtream().also { servers += it }

    /** J3: each choice opens its screen; saved providers only shows once one is saved. */
    @Test
    fun loginChoiceOpensXtreamStalkerAndSavedProviders() {
        // AppPrefs' DataStore outlives a test: no earlier test's login is left for the choice to import.
        runBlocking { AppPrefs.clearCreds(context) }
        val choice = Robolectric.buildActivity(ProviderLoginChoiceActivity::class.java).setup().get()
        val saved = choice.findViewById<View>(R.id.btnSavedProviders)
        // The button's visibility is set after a check runs in the background, so the test waits
        // for it instead of reading it at once.
        idleMainUntil(what = "saved providers hidden") { saved.visibility == View.GONE }
        val screen = shadowOf(choice)
        // nextStartedActivity takes the started intents one at a time, so each click is checked
        // right after it, against the screen that click started.
        choice.findViewById<View>(R.id.btnXtreamLogin).performClick()
        assertEquals(LoginActivity::class.java.name, screen.nextStartedActivity.component?.className)
        choice.findViewById<View>(R.id.btnStalkerLogin).performClick()
        assertEquals(StalkerLoginActivity::class.java.name, screen.nextStartedActivity.component?.className)
        saved.performClick()
        assertEquals(ProviderAccountsActivity::class.java.name, screen.nextStartedActivity.component?.className)

        // Once one account is saved, a new choice screen shows the saved-providers button.
        loginXtream(context, xtream())
        val again = Robolectric.buildActivity(ProviderLoginChoiceActivity::class.java).setup().get()
        idleMainUntil(what = "saved providers shown") { again.findViewById<View>(R.id.btnSavedProviders).visibility == View.VISIBLE }
    }

    /**
     * The URL defaults to the server root with its trailing slash. The method returns right after
     * the click, so the caller must wait for the login's outcome.
     */
    private fun typeXtreamLogin(server: MockWebServer, pass: String, url: String = server.url("/").toString()): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java, Intent().putExtra("add_provider", true)).setup().get()
        login.findViewById<EditText>(R.id.etBaseUrl).setText(url)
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

    /** J4: a server URL typed with a path and player_api.php is saved with its path once, one slash between parts. */
    @Test
    fun xtreamUrlWithPathAndPlayerApiKeepsThePathOnce() {
        val server = xtream()
        val panel = "http://127.0.0.1:${server.port}"
        val login = typeXtreamLogin(server, "demo", "$panel//panel//player_api.php")
        assertEquals(StartupCategorySetupActivity::class.java.name, awaitStartedScreen(login, 60_000)?.component?.className)
        assertEquals("$panel/panel/", ProviderAccountsStore.activeAccountNow(context)?.baseUrl)
    }

    /** J4 error path: a wrong password is refused with a dialog and nothing is stored. */
    @Test
    fun xtreamLoginWithWrongPasswordSavesNothing() {
        val server = xtream()
        val login = typeXtreamLogin(server, "wrong")
        val dialog = awaitDialog()
        assertTrue(dialog.isShowing)
        // The save button is enabled again, so the user can correct the password and retry.
        assertTrue(login.findViewById<Button>(R.id.btnSave).isEnabled)
        assertTrue(ProviderAccountsStore.accountsNow(context).none { it.baseUrl.contains(":${server.port}") })
        assertEquals(null, shadowOf(login).nextStartedActivity)
    }

    private fun openProviders(): ProviderAccountsActivity {
        val screen = Robolectric.buildActivity(ProviderAccountsActivity::class.java).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.rvProviders)
        // The rows load in the background, so callers get a screen whose list already holds rows.
        idleMainUntil(what = "provider rows") { (list.adapter?.itemCount ?: 0) > 0 }
        return screen
    }

    /**
     * Waits for the menu that a long press opens and clicks the row whose label is the string
     * [label]. The menu is returned so that the caller can wait for the next dialog, one other
     * than this menu.
     */
    private fun chooseAction(label: Int): AlertDialog {
        val menu = awaitDialog()
        menu.clickItem(context.getString(label))
        return menu
    }

    /** J6: a saved provider that isn't active is switched to from the list, renamed from its menu. */
    @Test
    fun switchesToASavedProviderAndRenamesIt() {
        val first = loginXtream(context, xtream()).account
        // The second login activates its own account, so the first account is saved but inactive
        // and is listed second.
        loginXtream(context, xtream())
        val screen = openProviders()
        // The active provider is listed first.
        screen.findViewById<RecyclerView>(R.id.rvProviders).rowAt(1).performClick()
        // Confirms the switch in the dialog the row click opens.
        awaitDialog().positive()
        assertEquals(HomeActivity::class.java.name, awaitStartedScreen(screen)?.component?.className)
        assertEquals(first.id, ProviderAccountsStore.activeAccountIdNow(context))
        assertEquals(first.baseUrl.trimEnd('/'), runBlocking { AppPrefs.credsFlow(context).first() }?.baseUrl?.trimEnd('/'))

        val again = openProviders()
        // After the switch the first account is active, so it is now the top row.
        again.findViewById<RecyclerView>(R.id.rvProviders).rowAt(0).performLongClick()
        val menu = chooseAction(R.string.runtime_rename_d3f4cb89)
        // Waits for a dialog other than the menu, which is the rename prompt.
        val rename = awaitDialog(menu)
        rename.input().setText("Living room")
        rename.positive()
        // The rename is saved in the background. single fails if the account's id is gone.
        idleMainUntil(what = "the new name") { ProviderAccountsStore.accountsNow(context).single { it.id == first.id }.name == "Living room" }
    }

    /** J6: a provider's login edited from its menu updates that account in place, with the new address. */
    @Test
    fun editedLoginUpdatesTheAccountInPlace() {
        val account = loginXtream(context, xtream()).account
        val screen = openProviders()
        screen.findViewById<RecyclerView>(R.id.rvProviders).rowAt(0).performLongClick()
        chooseAction(R.string.runtime_update_login_details)
        // The edit screen starts directly from the menu click, so its intent can be taken without
        // waiting.
        val edit = shadowOf(screen).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, edit.component?.className)
        val login = Robolectric.buildActivity(LoginActivity::class.java, edit).setup().get()
        // The login screen opens filled in from the account being edited.
        assertEquals("demo", login.findViewById<EditText>(R.id.etUser).text.toString())
        val moved = xtream()
        login.findViewById<EditText>(R.id.etBaseUrl).setText(moved.url("/").toString())
        login.findViewById<View>(R.id.btnSave).performClick()
        idleMainUntil(60_000, "the edited account") {
            // singleOrNull passes only if exactly one account exists, with the old id and the new
            // port, so the edit neither added an account nor made a new id.
            ProviderAccountsStore.accountsNow(context).singleOrNull()?.let { it.id == account.id && it.baseUrl.contains(":${moved.port}") } == true
        }
    }

    /**
     * J7: deleting an inactive provider keeps the active login; deleting the last (active) one
     * returns to the login choice, which finds neither its login nor an account.
     */
    @Test
    fun deletingLastProviderReturnsToLoginChoice() {
        val other = loginXtream(context, xtream()).account
        // The later login is the active account (row 0). The other one stays inactive (row 1).
        val account = loginXtream(context, xtream()).account
        // Each call opens a new providers screen, then deletes the row at [row] through its menu
        // and confirms.
        fun delete(row: Int) = openProviders().also { screen ->
            screen.findViewById<RecyclerView>(R.id.rvProviders).rowAt(row).performLongClick()
            val menu = chooseAction(R.string.runtime_delete_provider_and_local_data)
            val confirm = awaitDialog(menu)
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        // The active provider is listed first.
        // The list reloaded without it: no reload of this screen is left to run beside the next delete.
        val first = delete(1).findViewById<RecyclerView>(R.id.rvProviders)
        // Waits for both the screen's list and the store, so that no reload of the first screen is
        // still running when the second delete starts.
        idleMainUntil(what = "inactive provider deleted") { first.adapter?.itemCount == 1 && ProviderAccountsStore.accountsNow(context).none { it.id == other.id } }
        // Deleting an inactive provider leaves the active login's credentials as they were.
        assertEquals(account.baseUrl.trimEnd('/'), runBlocking { AppPrefs.credsFlow(context).first() }?.baseUrl?.trimEnd('/'))
        // Deleting row 0, the last account and the active one, makes the screen start the login
        // choice.
        val screen = delete(0)
        val next = awaitStartedScreen(screen)
        assertEquals(ProviderLoginChoiceActivity::class.java.name, next?.component?.className)
        assertFalse(ProviderAccountsStore.hasSavedAccountsNow(context))
        assertEquals(null, ProviderAccountsStore.accountsNow(context).firstOrNull { it.id == account.id })
        assertTrue(screen.findViewById<TextView>(R.id.tvProviderStatus) != null)
        // No login is left for the next start to route on, nor for the login choice to import again.
        assertEquals(null, runBlocking { AppPrefs.credsFlow(context).first() })
        val choice = Robolectric.buildActivity(ProviderLoginChoiceActivity::class.java, next).setup().get()
        // No account is left, so the new choice screen hides the saved-providers button.
        idleMainUntil(what = "saved providers hidden") { choice.findViewById<View>(R.id.btnSavedProviders).visibility == View.GONE }
        assertEquals(emptyList<Any>(), ProviderAccountsStore.accountsNow(context))
    }

    /** J7: "Delete all" removes every provider and the active login; the login choice imports none back. */
    @Test
    fun deleteAllLeavesNoProviderNorLogin() {
        loginXtream(context, xtream())
        // Two accounts, so the check covers more than a single account.
        loginXtream(context, xtream())
        val screen = openProviders()
        screen.findViewById<View>(R.id.btnDeleteAllProviders).performClick()
        awaitDialog().positive()
        val next = awaitStartedScreen(screen)
        assertEquals(ProviderLoginChoiceActivity::class.java.name, next?.component?.className)
        assertEquals(null, runBlocking { AppPrefs.credsFlow(context).first() })
        val choice = Robolectric.buildActivity(ProviderLoginChoiceActivity::class.java, next).setup().get()
        idleMainUntil(what = "saved providers hidden") { choice.findViewById<View>(R.id.btnSavedProviders).visibility == View.GONE }
        assertEquals(emptyList<Any>(), ProviderAccountsStore.accountsNow(context))
    }

    /** J7: logout keeps the saved provider, clears the active login, and shows the saved providers again. */
    @Test
    fun logoutKeepsTheSavedProvider() {
        val account = loginXtream(context, xtream()).account
        val screen = openProviders()
        screen.findViewById<View>(R.id.btnLogoutProvider).performClick()
        awaitDialog().positive()
        // Logout starts the providers screen again instead of the login choice.
        assertEquals(ProviderAccountsActivity::class.java.name, awaitStartedScreen(screen)?.component?.className)
        assertEquals(null, ProviderAccountsStore.activeAccountIdNow(context))
        assertEquals(null, runBlocking { AppPrefs.credsFlow(context).first() })
        // Only the active id and the login are cleared. The one saved account is still listed.
        assertEquals(listOf(account.id), ProviderAccountsStore.accountsNow(context).map { it.id })
    }

    /** J8: first setup saves the recommended (≤15) categories of the provider and opens Home. */
    @Test
    fun startupCategorySetupSavesChosenCategories() {
        // setupDone = false leaves the category setup to run as it does on a first start.
        loginXtream(context, xtream(), setupDone = false)
        val setup = Robolectric.buildActivity(
            StartupCategorySetupActivity::class.java,
            Intent().putExtra("extra_setup_mode", true)
        ).setup().get()
        val next = awaitStartedScreen(setup, 60_000)
        assertEquals(HomeActivity::class.java.name, next?.component?.className)
        runBlocking {
            // Split into a set, so the order in which the two movie categories were saved does not
            // matter.
            assertEquals(setOf("10", "11"), AppPrefs.startupMovieCategoriesFlow(context).first().split(",").toSet())
            assertEquals("20", AppPrefs.startupSeriesCategoriesFlow(context).first())
            assertTrue(AppPrefs.mediaCategorySetupDoneFlow(context).first())
        }
    }
}
