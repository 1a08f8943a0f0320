/*
 * Drives SettingsFragment and DeviceCompatibilityActivity under Robolectric, waiting with
 * awaitTrue while background threads load and save preferences. The checks cover fields filled
 * from AppPrefs, saved values rewritten by the screen (retries 12 to 7, audio languages
 * normalised), and a device identity that is tested, saved and reset against an Xtream provider.
 * The last test clears the saved credentials in finally, so later tests in the same JVM start
 * without them.
 */
package com.example.tviptv.ui

import com.example.tviptv.AppTestRunner
import android.content.Context
import android.os.Looper
import com.example.tviptv.AppPrefs
import com.example.tviptv.ui.screens.SettingsFragment
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class SettingsScreensTest {

    /**
     * A getter, so each read fetches the current application.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()

    /** Runs the main looper (and the real background threads) until [condition] holds. */
    private fun awaitTrue(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
        // A wall-clock deadline, because the background threads run in real time and not on
        // Robolectric's clock.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            // Advances the main looper by 100 ms and runs the tasks that are due, then checks the
            // condition; the short sleep gives the other threads time to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (condition()) return
            Thread.sleep(20)
        }
        // Reached only when the deadline passes without the condition ever holding.
        throw AssertionError("Timed out waiting for $what")
    }

    @Test
    fun settingsFillFromPrefsAndButtonsSave() {
        val activity = Robolectric.buildActivity(ResponsiveTvActivity::class.java).setup().get()
        val fragment = SettingsFragment()
        // commitNow attaches the fragment synchronously, so its binding exists when the wait
        // starts.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // _b is the nullable binding; the wait ends once the subtitle size field holds an integer.
        awaitTrue("the fields to be filled") { fragment._b?.tvSubSizeValue?.text?.toString()?.toIntOrNull() != null }
        val b = fragment.b
        assertEquals(3, b.spDohProvider.adapter.count)
        // One row in the left list for each card.
        assertEquals(9, b.settingsNav.adapter!!.itemCount)

        // DoH switched off with entry 1 selected must be saved as the pair (false, "google").
        b.cbDoh.isChecked = false
        b.spDohProvider.setSelection(1)
        b.btnSaveNetwork.performClick()
        awaitTrue("the network settings to be saved") { AppPrefs.networkSettingsNow(context) == (false to "google") }

        val size = b.tvSubSizeValue.text.toString().toInt()
        // At the largest size the other button is used, so the size changes either way.
        val delta = if (size >= 10) -1 else 1
        (if (delta > 0) b.btnSubBigger else b.btnSubSmaller).performClick()
        awaitTrue("a new subtitle size") { b.tvSubSizeValue.text.toString() == (size + delta).toString() }
        assertEquals(size + delta, runBlocking { AppPrefs.subtitleFontPctFlow(context).first() })

        // 12 is typed in, but both the field and the stored value become 7 after the save.
        b.etMaxRetries.setText("12")
        b.btnSaveTvPlayback.performClick()
        awaitTrue("the playback settings to be saved") { b.etMaxRetries.text.toString() == "7" }
        assertEquals(7, runBlocking { AppPrefs.playbackMaxRetriesFlow(context).first() })

        // "EN; de en" must come back as "en,de": lower case, split on ';' and spaces, the repeated
        // "en" dropped, joined with commas.
        b.etAudioLangs.setText("EN; de en")
        b.btnSaveAudio.performClick()
        awaitTrue("the audio languages to be saved") { b.etAudioLangs.text.toString() == "en,de" }
    }

    @Test
    fun deviceCompatibilityWithoutProviderShowsPresetsAndDisablesActions() {
        // No login in this test, so the host field shows the no-provider text and the Test button
        // stays disabled.
        val activity = Robolectric.buildActivity(DeviceCompatibilityActivity::class.java).setup().get()
        val host = activity.findViewById<android.widget.TextView>(com.example.tviptv.R.id.tvProviderHost)
        val noProvider = context.getString(com.example.tviptv.R.string.device_compat_no_provider)
        awaitTrue("the form to load") { host.text.toString() == noProvider }
        val presets = activity.findViewById<android.widget.Spinner>(com.example.tviptv.R.id.spIdentityPreset)
        assertEquals(true, presets.adapter.count > 0)
        val userAgent = activity.findViewById<android.widget.EditText>(com.example.tviptv.R.id.etIdentityUserAgent)
        assertEquals(true, userAgent.text.toString().isNotBlank())
        assertEquals(false, activity.findViewById<android.view.View>(com.example.tviptv.R.id.btnIdentityTest).isEnabled)
    }

    @Test
    fun deviceCompatibilityTestsSavesAndResetsAgainstTheProvider() {
        // The key store is installed before loginXtream saves the credentials.
        com.example.tviptv.TestKeyStore.install()
        val server = com.example.tviptv.TestData.xtream()
        try {
            com.example.tviptv.loginXtream(context, server)
            // The server root without its trailing slash; DeviceIdentityStore.load reads the saved
            // identity for this base.
            val base = server.url("/").toString().trimEnd('/')
            val activity = Robolectric.buildActivity(DeviceCompatibilityActivity::class.java).setup().get()
            val host = activity.findViewById<android.widget.TextView>(com.example.tviptv.R.id.tvProviderHost)
            val status = activity.findViewById<android.widget.TextView>(com.example.tviptv.R.id.tvIdentityTestStatus)
            awaitTrue("the provider host") { host.text.toString().contains(server.hostName) }

            activity.findViewById<android.view.View>(com.example.tviptv.R.id.btnIdentityTest).performClick()
            val accepted = context.getString(com.example.tviptv.R.string.device_compat_test_ok)
            // The status only has to start with the OK string; more text may follow.
            awaitTrue("the connection test") { status.text.toString().startsWith(accepted) }

            activity.findViewById<android.widget.EditText>(com.example.tviptv.R.id.etIdentityUserAgent).setText("SettingsTest/1.0")
            activity.findViewById<android.view.View>(com.example.tviptv.R.id.btnIdentitySave).performClick()
            awaitTrue("the identity to be saved") {
                com.example.tviptv.net.DeviceIdentityStore.load(context, base).userAgent == "SettingsTest/1.0"
            }

            activity.findViewById<android.view.View>(com.example.tviptv.R.id.btnIdentityReset).performClick()
            // After a reset, the test requires only that the user agent is no longer the saved
            // one.
            awaitTrue("the identity to be reset") {
                com.example.tviptv.net.DeviceIdentityStore.load(context, base).userAgent != "SettingsTest/1.0"
            }
        } finally {
            // The DataStore outlives a test in this JVM; saved login details left there would be
            // taken up as a legacy account by later tests.
            runBlocking { AppPrefs.clearCreds(context) }
            server.shutdown()
        }
    }
}
