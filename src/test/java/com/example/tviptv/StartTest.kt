package com.example.tviptv

import androidx.work.WorkManager
import com.example.tviptv.db.CatalogType
import com.example.tviptv.providers.ProviderAccountsStore
import com.example.tviptv.sync.ProviderCategoryWorker
import com.example.tviptv.ui.HomeActivity
import com.example.tviptv.ui.LauncherActivity
import com.example.tviptv.ui.tv.StartupCategorySetupActivity
import com.example.tviptv.ui.ProviderLoginChoiceActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class StartTest {
    @Test
    fun freshStartRoutesToLoginChoice() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is TvIptvApp)
        // DataStore instances outlive a test in Robolectric's sandbox: start from no account.
        runBlocking {
            ProviderAccountsStore.removeAll(app)
            AppPrefs.clearCreds(app)
        }
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        val next = awaitStartedScreen(launcher)
        assertEquals(ProviderLoginChoiceActivity::class.java.name, next?.component?.className)
        Robolectric.buildActivity(ProviderLoginChoiceActivity::class.java, next).setup()
    }

    /** J2: with a saved account the start opens category setup while that is not done, then Home, queueing a load of each category picked at setup. */
    @Test
    fun savedAccountRoutesToCategorySetupThenHome() {
        val app = RuntimeEnvironment.getApplication()
        // A WorkManager of this test's own, on a device with no network: the start's work is queued, not run.
        freshSingletons()
        val server = TestData.xtream()
        loginXtream(app, server, setupDone = false)
        fun started() = awaitStartedScreen(Robolectric.buildActivity(LauncherActivity::class.java).setup().get())?.component?.className
        assertEquals(StartupCategorySetupActivity::class.java.name, started())
        runBlocking {
            AppPrefs.setStartupCategories(app, "11", "")
            AppPrefs.setMediaCategorySetupDone(app, true)
        }
        assertEquals(HomeActivity::class.java.name, started())
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork(ProviderCategoryWorker.uniqueName(CatalogType.MOVIE, 11)).get().size)
        // The next test's app gets a WorkManager of its own, not this one with the start's work.
        freshSingletons()
        server.shutdown()
    }
}
