/*
 * Exercises Home's settings fragment in Robolectric under a landscape television configuration.
 * Each test edits views through the fragment's binding, presses a button, and then waits on the
 * main looper until the result appears in AppPrefs, WorkManager, files or another store. Setup
 * logs in to a mock Xtream server, builds HomeActivity, clicks the left-menu row at
 * SETTINGS_POSITION and waits until the fragment tagged "home:settings" has its binding and has
 * filled its cache fields. answerPicker answers document pickers through the activity shadow, and
 * idle advances the main looper. Teardown resets the app language and stops the server.
 */
package com.example.tviptv.settings

import com.example.tviptv.AppTestRunner
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.work.WorkManager
import com.example.tviptv.AppPrefs
import com.example.tviptv.idleMainUntil
import com.example.tviptv.lastToastText
import com.example.tviptv.text
import com.example.tviptv.R
import com.example.tviptv.TestData
import com.example.tviptv.loginXtream
import com.example.tviptv.localization.AppLanguageManager
import com.example.tviptv.net.DeviceIdentityStore
import com.example.tviptv.player.PlayerRuntimeSettings
import com.example.tviptv.subtitles.OpenSubtitlesLanguageCatalog
import com.example.tviptv.subtitles.SubtitleSelection
import com.example.tviptv.subtitles.SubtitleStore
import com.example.tviptv.ui.DeviceCompatibilityActivity
import com.example.tviptv.ui.HomeActivity
import com.example.tviptv.ui.screens.SettingsFragment
import java.io.File
import java.time.Duration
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Home > Settings (J51–J60): each button is pressed on the real screen and the result read back where the app reads it. */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: MockWebServer
    private lateinit var home: HomeActivity
    private lateinit var settings: SettingsFragment

    @Before
    fun openSettings() {
        server = TestData.xtream()
        loginXtream(app, server)
        home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Runs pending main-thread work so the left menu is laid out before it scrolls.
        idle()
        val menu = home.binding.leftMenu
        // Scrolling first gets the row bound; findViewHolderForAdapterPosition returns null for
        // rows that are not laid out, and the !! below would throw.
        menu.scrollToPosition(SETTINGS_POSITION)
        idle()
        menu.findViewHolderForAdapterPosition(SETTINGS_POSITION)!!.itemView.performClick()
        // The safe cast lets the wait keep polling until the fragment is added and its binding is
        // set.
        idleMainUntil { (home.supportFragmentManager.findFragmentByTag("home:settings") as? SettingsFragment)?._b != null }
        settings = home.supportFragmentManager.findFragmentByTag("home:settings") as SettingsFragment
        // loadSettings fills the cache fields last; edits made before that would be overwritten.
        idleMainUntil { settings.b.etSubCacheDays.text.toString().isNotEmpty() }
    }

    @After
    fun tearDown() {
        // Restores the system language so that the German choice made in
        // appLanguageChoiceIsApplied does not leak into later tests.
        AppLanguageManager.applyLanguage(app, AppLanguageManager.SYSTEM_LANGUAGE_TAG)
        server.shutdown()
    }

    @Test
    fun saveNetworkStoresDohSwitchAndProvider() {
        settings.b.cbDoh.isChecked = true
        // Spinner position 2 is stored as "quad9", as the wait below expects.
        settings.b.spDohProvider.setSelection(2)
        settings.b.btnSaveNetwork.performClick()
        idleMainUntil { AppPrefs.networkSettingsNow(app) == (true to "quad9") }
        settings.b.cbDoh.isChecked = false
        settings.b.btnSaveNetwork.performClick()
        idleMainUntil { !AppPrefs.networkSettingsNow(app).first }
    }

    @Test
    fun saveTvSettingsClampsAndStoresPlaybackAndDvr() {
        // 12 retries and 2000 minutes are out of range; the save clamps them to 7 and 1440, as
        // asserted below.
        settings.b.etMaxRetries.setText("12")
        settings.b.etEpgTimeShiftMinutes.setText("2000")
        settings.b.spLiveBuffer.setSelection(1)
        settings.b.spDecoderMode.setSelection(1)
        settings.b.cbDvrEnabled.isChecked = false
        settings.b.btnSaveTvPlayback.performClick()
        // The wait keys on the decoder mode, which spinner position 1 sets to COMPATIBILITY; the
        // other values are read only after it is stored.
        idleMainUntil { PlayerRuntimeSettings.decoderMode(app) == PlayerRuntimeSettings.DecoderMode.COMPATIBILITY }
        runBlocking {
            assertEquals(7, AppPrefs.playbackMaxRetriesFlow(app).first())
            assertEquals(1440, AppPrefs.epgTimeShiftMinutesFlow(app).first())
            assertEquals("fast", AppPrefs.liveBufferProfileFlow(app).first())
            assertFalse(AppPrefs.dvrEnabledFlow(app).first())
        }
        // The save also writes the clamped value back into the field.
        assertEquals("7", settings.b.etMaxRetries.text.toString())
    }

    @Test
    fun saveAudioAndSubtitleLanguages() {
        settings.b.cbAudioAuto.isChecked = false
        // Mixed case, commas, semicolons, a space and a repeated code are stored as "de,en":
        // lowercased, split on both separators, with the duplicate dropped and the order kept.
        settings.b.etAudioLangs.setText("DE, en;de")
        settings.b.btnSaveAudio.performClick()
        idleMainUntil { runBlocking { AppPrefs.audioLangsFlow(app).first() } == "de,en" }
        assertFalse(runBlocking { AppPrefs.audioAutoFlow(app).first() })

        // The language dialog: tick the first language not yet chosen and confirm.
        settings.b.btnSubtitleLanguages.performClick()
        idle()
        val selected = OpenSubtitlesLanguageCatalog.defaultCodes
        // orderedOptions lists the already selected codes first, so index selected.size is the
        // first language not yet chosen, and its code must appear in the saved list.
        val added = OpenSubtitlesLanguageCatalog.orderedOptions(selected)[selected.size].code
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Clicking that position ticks it in the dialog's list.
        dialog.listView.performItemClick(dialog.listView, selected.size, selected.size.toLong())
        assertEquals(app.getString(R.string.runtime_save_efc007a3), dialog.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // orEmpty keeps the check working while nothing is stored yet.
        idleMainUntil { runBlocking { AppPrefs.subtitleLangsFlow(app).first() }.orEmpty().split(",").contains(added) }
    }

    @Test
    fun saveSubtitleStyleStoresDelayAndColour() {
        settings.b.etSubDelayMs.setText("-1500")
        // A padding of 50 is clamped to 20, and colour position 1 is stored as "yellow", as
        // asserted below.
        settings.b.etSubPaddingPct.setText("50")
        settings.b.spSubTextColor.setSelection(1)
        settings.b.btnSaveSubtitleStyle.performClick()
        idleMainUntil { runBlocking { AppPrefs.subtitleDelayMsFlow(app).first() } == -1500 }
        runBlocking {
            assertEquals("yellow", AppPrefs.subtitleTextColorFlow(app).first())
            assertEquals(20, AppPrefs.subtitlePaddingPctFlow(app).first())
        }
    }

    @Test
    fun saveTmdbAndOpenSubtitlesKeys() {
        settings.b.etTmdbApiKey.setText("demo-key")
        settings.b.etTmdbLang.setText("de-DE")
        settings.b.btnSaveTmdb.performClick()
        // The surrounding spaces must be trimmed before the key is stored.
        settings.b.etOsubApiKey.setText(" os-key ")
        settings.b.etOsubUser.setText("user")
        settings.b.btnSaveOsub.performClick()
        // The wait keys on the last save; the TMDB values, saved earlier, are read only after it
        // finishes.
        idleMainUntil { runBlocking { AppPrefs.osubApiKeyFlow(app).first() } == "os-key" }
        runBlocking {
            assertEquals("demo-key", AppPrefs.tmdbApiKeyFlow(app).first())
            assertEquals("de-DE", AppPrefs.tmdbLangFlow(app).first())
        }
    }

    @Test
    fun refreshNowAndRepairQueueTheirWork() {
        settings.b.btnRefreshNow.performClick()
        // The button is enabled again once the refresh has been queued, and the status line then
        // says so.
        idleMainUntil { settings.b.btnRefreshNow.isEnabled }
        assertEquals(
            home.getString(R.string.runtime_provider_refresh_queued_existing_stays_available),
            settings.b.tvLastSync.text.toString()
        )
        // Exactly one work entry must exist under the unique name "manual_content_refresh".
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("manual_content_refresh").get()
        assertEquals(1, work.size)

        settings.b.btnRefreshCatalog.performClick()
        idleMainUntil {
            settings.b.tvLastSync.text.toString() ==
                home.getString(R.string.runtime_catalog_repair_queued_existing_stays_available)
        }
    }

    @Test
    fun clearCacheAndSubtitleCache() {
        // Files in the HTTP cache and the TMDB rails folders must go on a general clear, while the
        // subtitle file must stay.
        val httpCache = File(app.cacheDir, "http_cache/entry").apply { parentFile!!.mkdirs(); writeText("x") }
        val tmdbRails = File(app.filesDir, "tmdb_rails/movie.json").apply { parentFile!!.mkdirs(); writeText("[]") }
        val subtitle = File(app.filesDir, "subtitles/a.srt").apply { parentFile!!.mkdirs(); writeText("1") }
        // Records a subtitle selection pointing at that file, so clearing the subtitle cache must
        // remove both the file and the record.
        runBlocking { SubtitleStore.put(app, "MOVIE:501", SubtitleSelection(subtitle.absolutePath, "en", "cloud", System.currentTimeMillis(), 0L)) }

        settings.b.btnClearCache.performClick()
        idleMainUntil { !httpCache.exists() && !tmdbRails.exists() }
        assertTrue(subtitle.exists())

        settings.b.btnClearSubCache.performClick()
        idleMainUntil { !subtitle.exists() }
        idleMainUntil { runBlocking { SubtitleStore.get(app, "MOVIE:501") } == null }
    }

    @Test
    fun backupExportThenImportRestoresSettings() {
        val file = File(app.filesDir, "picked_backup.zip")
        // The key saved before the export is changed afterwards; a successful import must bring
        // back "backup-key".
        runBlocking { AppPrefs.saveTmdb(app, "backup-key", "en-US") }
        settings.b.btnBackupExport.performClick()
        answerPicker(Intent.ACTION_CREATE_DOCUMENT, Uri.fromFile(file))
        idleMainUntil(what = "export message") { lastToastText().contains(text(R.string.runtime_backup_exported_2e8746f3)) }

        runBlocking { AppPrefs.saveTmdb(app, "changed-key", "en-US") }
        settings.b.btnBackupImport.performClick()
        answerPicker(Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(file))
        idleMainUntil { runBlocking { AppPrefs.tmdbApiKeyFlow(app).first() } == "backup-key" }
    }

    @Test
    fun importOfAFileThatIsNoBackupChangesNothing() {
        // A plain text file that is not a zip archive.
        val file = File(app.filesDir, "not_a_backup.zip").apply { writeText("hello") }
        runBlocking { AppPrefs.saveTmdb(app, "kept-key", "en-US") }
        settings.b.btnBackupImport.performClick()
        answerPicker(Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(file))
        // Nothing should change, so there is no state to wait for; the looper is advanced 500 ms
        // before the key is checked.
        idle(500)
        assertEquals("kept-key", runBlocking { AppPrefs.tmdbApiKeyFlow(app).first() })
    }

    @Test
    fun exportDiagnosticsWritesTheReport() {
        val file = File(app.filesDir, "diagnostics.txt")
        settings.b.btnExportDiagnostics.performClick()
        answerPicker(Intent.ACTION_CREATE_DOCUMENT, Uri.fromFile(file))
        // Waits until the report has been written to the picked file.
        idleMainUntil { file.length() > 0 }
        val report = file.readText()
        assertTrue(report, report.startsWith("TV IPTV diagnostics"))
        // The provider host is localhost because the mock server runs locally.
        assertTrue(report, report.contains("Provider host: localhost"))
    }

    @Test
    fun appLanguageChoiceIsApplied() {
        settings.b.btnAppLanguage.performClick()
        idle()
        // Uses the index of the "de" option in the same option list that the dialog shows.
        val index = AppLanguageManager.options(app).indexOfFirst { it.languageTag == "de" }
        val list: ListView = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        list.performItemClick(list, index, index.toLong())
        idle()
        assertEquals("de", AppLanguageManager.currentLanguageTag())
        assertEquals("Deutsch", AppLanguageManager.currentLanguageName(app))
    }

    @Test
    fun deviceCompatibilityTestSaveAndReset() {
        settings.b.btnDeviceCompatibility.performClick()
        // Robolectric records the started intent instead of launching the screen, so the screen is
        // built from that intent.
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(DeviceCompatibilityActivity::class.java.name, intent.component?.className)
        val screen = Robolectric.buildActivity(DeviceCompatibilityActivity::class.java, intent).setup().get()
        val root = screen.window.decorView
        // The screen is ready once the save button is enabled and the provider host is shown.
        idleMainUntil { root.findViewById<android.view.View>(R.id.btnIdentitySave).isEnabled && root.findViewById<android.widget.TextView>(R.id.tvProviderHost).text.isNotEmpty() }
        // The identity is stored per provider base URL, here the server root without its trailing
        // slash.
        val baseUrl = server.url("/").toString().trimEnd('/')
        // Captured before any edit so that the reset can be compared with it.
        val defaultAgent = DeviceIdentityStore.load(app, baseUrl).userAgent

        root.findViewById<android.widget.EditText>(R.id.etIdentityUserAgent).setText("TvTest/1.0")
        root.findViewById<android.view.View>(R.id.btnIdentityTest).performClick()
        val status = root.findViewById<android.widget.TextView>(R.id.tvIdentityTestStatus)
        val ok = screen.getString(R.string.device_compat_test_ok)
        idleMainUntil { status.text.startsWith(ok) }
        // The test request went to the provider stand-in with the form's identity.
        val agents = mutableListOf<String?>()
        // Drains every request the server has received, including the login calls, collecting
        // their User-Agent headers; takeRequest blocks, so the loop stops at requestCount.
        while (server.requestCount > agents.size) agents += server.takeRequest().getHeader("User-Agent")
        assertTrue(agents.toString(), agents.contains("TvTest/1.0"))

        root.findViewById<android.view.View>(R.id.btnIdentitySave).performClick()
        idleMainUntil { DeviceIdentityStore.load(app, baseUrl).userAgent == "TvTest/1.0" }
        root.findViewById<android.view.View>(R.id.btnIdentityReset).performClick()
        idleMainUntil { DeviceIdentityStore.load(app, baseUrl).userAgent == defaultAgent }
    }

    /** The document picker cannot run here: its answer (the picked file) is handed back as the system would. */
    private fun answerPicker(action: String, uri: Uri) {
        idle()
        // Takes the startActivityForResult request recorded by the shadow, checks the picker
        // action, and delivers RESULT_OK with the file URI as data.
        val request = shadowOf(home).nextStartedActivityForResult
        assertEquals(action, request.intent.action)
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun idle(ms: Long = 0) {
        // Advances the main looper clock by ms and runs the tasks due by then; 0 runs only the
        // tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }


    private companion object {
        /**
         * Adapter position of the Settings row in Home's left menu.
         */
        const val SETTINGS_POSITION = 6
    }
}
