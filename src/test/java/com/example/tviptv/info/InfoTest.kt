package com.example.tviptv.info

import com.example.tviptv.AppTestRunner
import android.content.Context
import android.widget.TextView
import com.example.tviptv.TestKeyStore
import com.example.tviptv.R
import com.example.tviptv.TestData
import com.example.tviptv.cloud.DevicePresenceManager
import com.example.tviptv.idleMainUntil
import com.example.tviptv.loginXtream
import com.example.tviptv.security.AppAuthenticity
import com.example.tviptv.ui.HomeActivity
import com.example.tviptv.ui.profiles.ProfilesActivity
import com.example.tviptv.update.AppUpdateManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** J61–J63: info screen, update check behind the authenticity check, foreground heartbeat. */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class InfoTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun infoShowsVersionUnofficialBuildAndDeviceStats() {
        TestKeyStore.install()
        val server = TestData.xtream()
        loginXtream(context, server)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val text = { id: Int -> home.findViewById<TextView>(id)?.text?.toString().orEmpty() }
        idleMainUntil(what = "device stats", detail = { text(R.id.tvInstalledDevices) }) {
            text(R.id.tvInstalledDevices).toIntOrNull() != null
        }
        assertTrue(text(R.id.tvInfoVersion).contains("3.4.18"))
        assertEquals(context.getString(R.string.runtime_unofficial_delta_build), text(R.id.tvBuildAuthenticity))
        assertTrue(text(R.id.tvInstalledDevices).toInt() >= 1)
        assertTrue(text(R.id.tvOnlineUsers).toInt() >= 1)
        // The update check on this page ends at the authenticity check.
        idleMainUntil(what = "update status") { text(R.id.tvUpdateStatus) == context.getString(R.string.runtime_installed_build_not_official) }
        server.shutdown()
    }

    @Test
    fun updateCheckStopsAtAuthenticityOnThisBuild() {
        assertFalse(AppAuthenticity.verify(context).isOfficial)
        // The cloud stand-in offers a release, but the check never passes on an unofficial build.
        val result = runBlocking { AppUpdateManager.check(context) }
        assertEquals(AppUpdateManager.CheckResult.Error(context.getString(R.string.runtime_installed_build_not_official)), result)
    }

    @Test
    fun heartbeatIsSentWhenTheAppComesToTheForeground() {
        val presence = context.getSharedPreferences("delta_device_presence", Context.MODE_PRIVATE)
        assertNull(presence.getString("installation_id", null))
        Robolectric.buildActivity(ProfilesActivity::class.java).setup()
        // TvIptvApp's lifecycle callback sent the heartbeat with this installation's id ...
        idleMainUntil(what = "heartbeat") { presence.getString("installation_id", null) != null }
        // ... and the app keeps the stand-in's counts from the answer (no second request within 30 s).
        val stats = runBlocking { DevicePresenceManager.heartbeat(context) }!!
        assertTrue(stats.ok && stats.installedDevices >= 1 && stats.onlineUsers >= 1)
    }
}
