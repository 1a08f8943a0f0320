package com.example.tviptv

import com.example.tviptv.providers.ProviderAccountsStore
import com.example.tviptv.ui.LauncherActivity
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
}
