/*
 * Drives PlayerActivity under Robolectric on a TV-sized landscape configuration, using intents
 * that carry the extras a movie details screen sets, then checks ExoPlayer state, the saved stores
 * and the dialogs. Each test logs in against the local Xtream server and starts the activity
 * through start(), which records the controller so tearDown can close it. The player is read back
 * from the PlayerView through exo(). Most tests play a generated 120-second WAV file rather than
 * the server URL, since a local file is media the player can open here. Menu actions go through
 * the MENU key and the choose helpers, which click rows of the latest AlertDialog.
 */
package com.example.tviptv.player

import com.example.tviptv.addMpegAudioDecoder
import com.example.tviptv.closeActivities
import com.example.tviptv.AppTestRunner
import android.content.Intent
import com.example.tviptv.dialogRows
import com.example.tviptv.stubs.XtreamStub
import java.util.Locale
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.example.tviptv.R
import com.example.tviptv.awaitDialog
import com.example.tviptv.chooseRow
import com.example.tviptv.dialogRows
import com.example.tviptv.idleMainUntil
import com.example.tviptv.positive
import com.example.tviptv.TestData
import com.example.tviptv.library.LibraryStore
import com.example.tviptv.loginXtream
import com.example.tviptv.subtitles.SubtitleSelection
import com.example.tviptv.subtitles.SubtitleStore
import com.example.tviptv.ui.PlayerActivity
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The VOD player (J28–J33), started the way DetailsActivity starts it. */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class PlayerActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: MockWebServer
    /**
     * Passed as extra_content_key by playerIntent, and used as the lookup key for the selection,
     * library and subtitle stores, so those lookups only find what the player saved under this
     * exact string.
     */
    private val key = "MOVIE:501"

    @Before
    fun setUp() {
        server = TestData.xtream()
        loginXtream(app, server)
    }

    /**
     * Every controller built by start() is collected here so tearDown can close all of them, also
     * after a test fails midway.
     */
    private val started = mutableListOf<ActivityController<PlayerActivity>>()

    /** Each player is released, so none of its work runs on into the next test. */
    @After
    fun tearDown() {
        closeActivities(started)
        server.shutdown()
    }

    @Test
    fun playsTheProviderMovieUrl() {
        val exo = exo(start(stubMovieIntent()))
        val movieUrl = server.url("/movie/demo/demo/501.mp4").toString()
        // The URI check shows the intent URL reached the player, and a positive duration shows the
        // media was actually opened rather than only queued.
        idleMainUntil { exo.currentMediaItem?.localConfiguration?.uri?.toString() == movieUrl && exo.duration > 0 }
    }

    @Test
    fun stopSavesResumePositionForTheContinueList() {
        // A-law audio has no decoder here, so the position moves only with the test clock.
        val intent = playerIntent(Uri.fromFile(wavFile(format = 6, bits = 8)).toString())
        // Starts 45 s into the 120 s file; the assertions below allow 500 ms either way around
        // 45_000 and 120_000.
        val controller = start(intent.putExtra(PlayerActivity.EXTRA_START_POS_MS, 45_000L))
        val exo = exo(controller)
        idleMainUntil { exo.duration > 0 }
        // The continue list is polled afterwards because the entry may not be written yet when
        // stop returns.
        controller.pause().stop()
        // MoviesHubFragment reads the resume position back like this before starting the player.
        idleMainUntil { runBlocking { LibraryStore.continueFlow(app).first() }.any { it.key == key } }
        val entry = runBlocking { LibraryStore.continueFlow(app).first() }.first { it.key == key }
        assertEquals(45_000.0, entry.positionMs.toDouble(), 500.0)
        assertEquals(120_000.0, entry.durationMs.toDouble(), 500.0)
    }

    @Test
    fun audioTrackChooserPicksATrackAndAutomaticResets() {
        // A German preference saved beforehand lets the last assertion prove that choosing
        // Automatic clears the stored language.
        PlaybackSelectionStore.saveAudio(app, key, "de")
        val controller = start(localMovieIntent())
        val exo = exo(controller)
        idleMainUntil { exo.currentTracks.groups.any { it.type == C.TRACK_TYPE_AUDIO } }
        controller.get().findViewById<android.view.View>(R.id.btnAudio).performClick()
        choose(1) // the first track after "Automatic"
        assertEquals(1, exo.trackSelectionParameters.overrides.size)

        controller.get().findViewById<android.view.View>(R.id.btnAudio).performClick()
        choose(0) // Automatic
        assertTrue(exo.trackSelectionParameters.overrides.isEmpty())
        assertNull(PlaybackSelectionStore.read(app, key).audioLanguage)
    }

    /** J30: a Croatian track (media3: "hbs-hrv") is named by its language and chosen by the preferred languages. */
    @Test
    fun croatianAudioIsNamedAndChosenByThePreferredLanguages() {
        addMpegAudioDecoder()
        runBlocking { com.example.tviptv.AppPrefs.saveAudioPrefs(app, true, "hr, en") }
        // English comes first in the file; the preferred Croatian track is chosen.
        val ts = File(app.filesDir, "movie.ts").apply { writeBytes(XtreamStub.segmentBytes("501", 0, second = "hrv")) }
        val controller = start(playerIntent(Uri.fromFile(ts).toString()))
        val exo = exo(controller)
        // Gives the language of the first format in the single override, or null while there is no
        // override or more than one.
        val chosen = { exo.trackSelectionParameters.overrides.keys.singleOrNull()?.getFormat(0)?.language }
        idleMainUntil(what = "Croatian audio", detail = chosen) { chosen() == "hbs-hrv" }
        controller.get().findViewById<android.view.View>(R.id.btnAudio).performClick()
        idle()
        // The expected row prefix is the display name in the runner's default locale, for example
        // "Croatian" under English.
        val croatian = Locale("hr").getDisplayLanguage(Locale.getDefault())
        assertTrue(dialogRows().toString(), dialogRows().any { it.startsWith(croatian) })
    }

    @Test
    fun savedExternalSubtitleIsAttachedAndOffIsRemembered() {
        val controller = startWithSavedSubtitle()
        val exo = exo(controller)
        assertEquals("en", exo.currentMediaItem!!.localConfiguration!!.subtitleConfigurations[0].language)

        controller.get().findViewById<android.view.View>(R.id.btnSubtitles).performClick()
        choose(controller.get().getString(R.string.player_subtitles_off_option))
        // Choosing off both disables text tracks in the player and is persisted for the key.
        assertTrue(C.TRACK_TYPE_TEXT in exo.trackSelectionParameters.disabledTrackTypes)
        assertTrue(PlaybackSelectionStore.read(app, key).subtitlesOff)
    }

    @Test
    fun aspectSpeedReconnectAndDiagnosticsFromTheMenu() {
        val controller = start(localMovieIntent())
        val activity = controller.get()
        val exo = exo(controller)
        idleMainUntil { exo.currentMediaItem != null }
        val view = activity.findViewById<PlayerView>(R.id.playerView)
        activity.findViewById<android.view.View>(R.id.exoResize).performClick()
        // A single click on the resize control switches to zoom.
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, view.resizeMode)

        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        choose(activity.getString(R.string.player_playback_speed))
        // Matched by prefix in choose(label), so this selects the first row starting with "1.50x".
        choose("1.50x")
        assertEquals(1.5f, exo.playbackParameters.speed, 0.001f)

        // Reconnect plays the file again from where it was; diagnostics show the playing stream.
        idleMainUntil { exo.duration > 0 }
        exo.seekTo(30_000)
        val before = exo.currentMediaItem
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        choose(activity.getString(R.string.player_reconnect))
        // The !== check requires a new MediaItem instance, so a reconnect that kept the old item
        // does not pass. A position of at least 30_000 shows playback resumed from the seek.
        idleMainUntil { view.player!!.let { it.currentMediaItem !== before && it.duration > 0 && it.currentPosition >= 30_000 } }
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        choose(activity.getString(R.string.player_diagnostics))
        // The report is the latest AlertDialog's message. It must name the file, show the only
        // candidate as 1/1 and include a position.
        val report = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<android.widget.TextView>(android.R.id.message)!!.text
        assertTrue(report.toString(), report.contains("movie.wav") && report.contains("Candidate: 1/1") && report.contains("Position: "))
    }

    /** J32: the menu's subtitle appearance saves the chosen text size and colour for the subtitle view. */
    @Test
    fun subtitleAppearanceFromTheMenuIsSaved() {
        val activity = start(localMovieIntent()).get()
        idleMainUntil { exo(started.last()).currentMediaItem != null }
        fun pick(option: String) {
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
            choose(activity.getString(R.string.player_subtitle_appearance))
            choose(option)
        }
        pick(activity.getString(R.string.player_subtitle_size_value, 12))
        // Each preference is polled because the write can finish after the click. The final
        // assertion checks that picking a colour kept the size of 12.
        idleMainUntil { runBlocking { com.example.tviptv.AppPrefs.subtitleFontPctFlow(app).first() } == 12 }
        pick(activity.getString(R.string.player_subtitle_color_value, "yellow"))
        idleMainUntil { runBlocking { com.example.tviptv.AppPrefs.subtitleTextColorFlow(app).first() } == "yellow" }
        assertEquals(12, runBlocking { com.example.tviptv.AppPrefs.subtitleFontPctFlow(app).first() })
    }

    /** J31: a subtitle searched from the menu is found by the cloud service, downloaded to the cache as .srt and attached. */
    @Test
    fun subtitleSearchDownloadsAndAttachesTheFoundSubtitle() {
        val controller = start(localMovieIntent())
        val activity = controller.get()
        val exo = exo(controller)
        idleMainUntil { exo.currentMediaItem != null }
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        choose(activity.getString(R.string.player_search_subtitles))
        awaitDialog().positive() // the movie's title is the query
        idleMainUntil(what = "found subtitles") { dialogRows().any { it.contains("Fast Road") } }
        chooseRow("Fast Road")
        idleMainUntil(what = "attached subtitle") { subtitleFile(exo) != null }
        val file = subtitleFile(exo)!!
        // The download lands in the subtitles folder under filesDir, and SubtitleStore records it
        // for the key as a file URI string.
        assertEquals(File(app.filesDir, "subtitles"), file.parentFile)
        assertTrue(file.name, file.name.endsWith(".srt") && file.readText().contains("Hello road."))
        assertEquals(Uri.fromFile(file).toString(), runBlocking { SubtitleStore.getValid(app, key) }?.localPath)

        // A cached subtitle of a real one's size is used again by the next search, not downloaded anew.
        file.appendText("\n2\n00:00:04,000 --> 00:00:06,000\n" + "Long road. ".repeat(300) + "\n")
        // Cleared so that a toast left from the first search cannot satisfy the wait below.
        org.robolectric.shadows.ShadowToast.reset()
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        choose(activity.getString(R.string.player_search_subtitles))
        awaitDialog().positive()
        idleMainUntil(what = "found subtitles") { dialogRows().any { it.contains("Fast Road") } }
        chooseRow("Fast Road")
        idleMainUntil(what = "subtitle applied") { org.robolectric.shadows.ShadowToast.getLatestToast() != null }
        // The appended text survives only if the cached file was reused; a fresh download would
        // have replaced the file.
        assertTrue(file.readText().contains("Long road."))
    }

    /** J32: a delay set in the menu's subtitle synchronization shifts the attached subtitle's cue times by it. */
    @Test
    fun subtitleDelayShiftsTheAttachedCues() {
        val controller = startWithSavedSubtitle()
        val activity = controller.get()
        val exo = exo(controller)
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        choose(activity.getString(R.string.runtime_subtitle_synchronization_4f40535f))
        val dialog = awaitDialog()
        repeat(4) { dialog.findViewById<android.view.View>(R.id.btnDelayLater)!!.performClick() } // 4 x 250 ms later
        dialog.positive()
        // The saved cue runs from 00:00:01,000 to 00:00:03,000, and four 250 ms steps add 1000 ms.
        // The rewritten file must therefore read 00:00:02,000 --> 00:00:04,000, and the store must
        // keep delayMs 1000.
        idleMainUntil(what = "shifted subtitle", detail = { subtitleFile(exo) }) { subtitleFile(exo)?.readText()?.contains("00:00:02,000 --> 00:00:04,000") == true }
        assertEquals(1_000L, runBlocking { SubtitleStore.getValid(app, key) }?.delayMs)
    }

    /** The player on the local movie with a subtitle file saved for it, as an earlier download leaves it; waits until it is attached. */
    private fun startWithSavedSubtitle(): ActivityController<PlayerActivity> {
        // Writes the one-cue SRT, creating the subtitles folder first so that writeText has a
        // directory to write into.
        val srt = File(app.filesDir, "subtitles/fast.srt").apply { parentFile!!.mkdirs(); writeText(SRT) }
        // Saved with the absolute path, language "en", source "cloud" and the current time, before
        // the player starts.
        runBlocking { SubtitleStore.put(app, key, SubtitleSelection(srt.absolutePath, "en", "cloud", System.currentTimeMillis())) }
        val controller = start(localMovieIntent())
        idleMainUntil { subtitleFile(exo(controller)) != null }
        return controller
    }

    /** The external subtitle file attached to the playing item. */
    private fun subtitleFile(exo: Player): File? =
        exo.currentMediaItem?.localConfiguration?.subtitleConfigurations?.firstOrNull()?.uri?.let { File(if (it.scheme == null) it.toString() else it.path!!) }

    /** The extras DetailsActivity.playMovie puts on the player intent. */
    private fun playerIntent(url: String) = Intent(app, PlayerActivity::class.java)
        .putExtra("extra_url", url)
        .putExtra("extra_title", "Fast Road (2021)")
        .putExtra("extra_content_key", key)
        .putExtra("extra_content_type", "MOVIE")
        .putExtra("extra_content_id", 501L)

    /**
     * The provider URL served by the local server; only playsTheProviderMovieUrl plays it.
     */
    private fun stubMovieIntent() = playerIntent(server.url("/movie/demo/demo/501.mp4").toString())

    /** A local file, as recordings are played: real media ExoPlayer can open under Robolectric. */
    private fun localMovieIntent() = playerIntent(Uri.fromFile(wavFile()).toString())

    private fun start(intent: Intent): ActivityController<PlayerActivity> =
        Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().also { started += it }

    private fun exo(controller: ActivityController<PlayerActivity>): Player {
        val view = controller.get().findViewById<PlayerView>(R.id.playerView)
        // Polls until the view has a player, so callers never receive null.
        idleMainUntil { view.player != null }
        return view.player!!
    }

    /** Clicks a row of the latest list dialog, by position or label. */
    private fun choose(position: Int) {
        // Idling first lets a dialog that is still being shown appear before the latest one is
        // read.
        idle()
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        list.performItemClick(list, position, position.toLong())
        // Idling afterwards runs the click's effects before the caller asserts.
        idle()
    }

    private fun choose(label: String) {
        idle()
        val adapter = (ShadowDialog.getLatestDialog() as AlertDialog).listView.adapter
        // Picks the first row whose text starts with label. first() throws when no row matches, so
        // the test fails at the missing option.
        val index = (0 until adapter.count).first { adapter.getItem(it).toString().startsWith(label) }
        choose(index)
    }

    /** A 120 s silent PCM WAV file: local media whose duration ExoPlayer can read. */
    private fun wavFile(format: Int = 1, bits: Int = 16): File {
        val rate = 8000
        val bytesPerSample = bits / 8
        // At 8000 samples a second for 120 s, 16-bit audio gives 8000 × 2 × 120 = 1,920,000 data
        // bytes and 8-bit gives 960,000; both play for 120 s.
        val dataBytes = rate * bytesPerSample * 120
        val file = File(app.filesDir, "movie.wav")
        RandomAccessFile(file, "rw").use { out ->
            fun le(value: Int, bytes: Int) = repeat(bytes) { out.write((value shr (8 * it)) and 0xff) }
            // The le helper writes each value little-endian, low byte first. The RIFF size of 36 +
            // dataBytes counts "WAVE" (4 bytes), the fmt chunk with its header (24) and the data
            // header (8).
            out.writeBytes("RIFF"); le(36 + dataBytes, 4); out.writeBytes("WAVE")
            // The fmt fields are, in order: format code (1 is PCM), one channel, sample rate, byte
            // rate, block align and bits per sample. Because the file is mono, the byte rate is
            // rate × bytesPerSample and the block align is bytesPerSample.
            out.writeBytes("fmt "); le(16, 4); le(format, 2); le(1, 2); le(rate, 4); le(rate * bytesPerSample, 4); le(bytesPerSample, 2); le(bits, 2)
            out.writeBytes("data"); le(dataBytes, 4)
            // All-zero samples, which play as silence.
            out.write(ByteArray(dataBytes))
        }
        return file
    }

    /**
     * With the default of 0, idleFor runs only the main-looper tasks that are already due and does
     * not move the clock forward.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))


    private companion object {
        // One cue from 1 s to 3 s; subtitleDelayShiftsTheAttachedCues expects it moved 1 s later.
        const val SRT = "1\n00:00:01,000 --> 00:00:03,000\nHello road.\n"
    }
}
