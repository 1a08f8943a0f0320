/*
 * Drives the appearance studio screen under Robolectric and checks what it persists through
 * AppearanceStore. The first test picks one entry in each choice dialog and saves the result under
 * a name. It then checks the stored profile and the theme resource that a freshly built
 * ProfilesActivity receives. The second test writes a small PNG to the cache directory and returns
 * it as the result of the image picker the studio launches. It applies the image, then deletes the
 * profile from a second studio instance. Each test waits for the studio to finish before it reads
 * the store, because saving, applying and deleting all end the screen.
 */
package com.example.tviptv.appearance

import com.example.tviptv.AppTestRunner
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.ContextThemeWrapper
import android.view.View
import com.example.tviptv.R
import com.example.tviptv.dialogAfter
import com.example.tviptv.idleMainUntil
import com.example.tviptv.input
import com.example.tviptv.pickItem
import com.example.tviptv.positive
import com.example.tviptv.ui.appearance.AppearanceBackground
import com.example.tviptv.ui.appearance.AppearanceFocusStyle
import com.example.tviptv.ui.appearance.AppearancePalette
import com.example.tviptv.ui.appearance.AppearanceRuntime
import com.example.tviptv.ui.appearance.AppearanceStore
import com.example.tviptv.ui.appearance.AppearanceStudioActivity
import com.example.tviptv.ui.appearance.HomeMenuLayout
import com.example.tviptv.ui.appearance.MenuDensity
import com.example.tviptv.ui.appearance.MenuPosition
import com.example.tviptv.ui.profiles.ProfilesActivity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J48: appearance studio — choose, save, apply on restart, custom background image, delete. */
@RunWith(AppTestRunner::class)
class AppearanceStudioTest {
    /**
     * The application context is shared by the studio and the store reads, so both see the same
     * storage.
     */
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Each call builds a new studio through create, start and resume, so its buttons are laid out
     * and clickable. The delete step relies on getting a fresh instance this way.
     */
    private fun studio() = Robolectric.buildActivity(AppearanceStudioActivity::class.java).setup().get()

    /** Presses [button] and picks the entry labelled [label] in its choice dialog. */
    private fun Activity.choose(button: Int, label: Int) {
        // The click opens the choice dialog, which dialogAfter hands back, so the entries are read
        // from that dialog's list.
        val dialog = dialogAfter { findViewById<View>(button).performClick() }
        val list = dialog.listView
        // The entry is matched by its localized label rather than by index, so the order of
        // entries does not matter. first throws if no entry carries the label.
        dialog.pickItem((0 until list.count).first { list.getItemAtPosition(it) == getString(label) })
        // Waiting for the dialog to close ensures the pick is handled before the next button is
        // pressed.
        idleMainUntil { !dialog.isShowing }
    }

    /**
     * The theme resource id is read by reflection because getThemeResId is not part of the public
     * SDK. Every Activity is a ContextThemeWrapper, so the call works on any activity.
     */
    private fun themeOf(activity: Activity): Int =
        ContextThemeWrapper::class.java.getDeclaredMethod("getThemeResId").invoke(activity) as Int

    @Test
    fun chosenProfileIsSavedAndAppliedOnRestart() {
        val studio = studio()
        // Five settings are chosen, one per dialog, and the assertions below expect exactly these
        // values.
        studio.choose(R.id.btnPalette, R.string.appearance_emerald)
        studio.choose(R.id.btnFocusStyle, R.string.appearance_focus_solid)
        studio.choose(R.id.btnBackground, R.string.appearance_aurora)
        studio.choose(R.id.btnMenuLayout, R.string.appearance_horizontal)
        studio.choose(R.id.btnMenuDensity, R.string.appearance_compact)
        // Save-as asks for a name in a text dialog, and the positive button confirms it.
        dialogAfter { studio.findViewById<View>(R.id.btnSaveAs).performClick() }.apply { input().setText("Night"); positive() }
        // The studio finishes once the profile is stored, so the store is read only after that
        // point.
        idleMainUntil(what = "saved") { studio.isFinishing }

        val saved = AppearanceStore.currentNow(context)
        assertEquals("Night", saved.name)
        assertEquals(AppearancePalette.EMERALD, saved.palette)
        assertEquals(AppearanceFocusStyle.SOLID, saved.focusStyle)
        assertEquals(AppearanceBackground.AURORA, saved.background)
        // No position is picked in the dialogs, so choosing the horizontal layout alone must leave
        // the menu at the bottom.
        assertEquals(HomeMenuLayout.HORIZONTAL to MenuPosition.BOTTOM, saved.menuLayout to saved.menuPosition)
        assertEquals(MenuDensity.COMPACT, saved.menuDensity)
        // The saved profile must appear among all profiles as a user profile, not a built-in one.
        assertTrue(runBlocking { AppearanceStore.allProfiles(context) }.any { it.name == "Night" && !it.builtIn })

        // The next screen opens with the saved profile's theme variant.
        val next = Robolectric.buildActivity(ProfilesActivity::class.java).setup().get()
        // This guards against the default theme, so the equality check below cannot pass with both
        // sides being the base app theme.
        assertNotEquals(R.style.Theme_TvIptvPlayer, themeOf(next))
        assertEquals(AppearanceRuntime.themeResource(saved), themeOf(next))
    }

    @Test
    fun backgroundImageIsStoredAppliedAndProfileDeleted() {
        val image = File(context.cacheDir, "wall.png")
        // A 64 by 36 bitmap compressed to PNG gives a real image file whose length is compared
        // with the stored copy later.
        image.outputStream().use { Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val studio = studio()
        studio.findViewById<View>(R.id.btnCustomBackground).performClick()
        // The click is expected to launch a picker for a result. Robolectric records that request
        // instead of starting the picker.
        val picker = shadowOf(studio).nextStartedActivityForResult
        // Answering the request with RESULT_OK and a file URI simulates the user choosing the
        // image.
        shadowOf(studio).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        // The button switching to the replace label is the sign that the import has finished.
        idleMainUntil(what = "image imported") {
            studio.findViewById<android.widget.TextView>(R.id.btnCustomBackground).text == studio.getString(R.string.appearance_replace_background)
        }
        studio.findViewById<View>(R.id.btnApply).performClick()
        idleMainUntil(what = "applied") { studio.isFinishing }

        val applied = AppearanceStore.currentNow(context)
        assertEquals(AppearanceBackground.CUSTOM_IMAGE, applied.background)
        // The applied profile points at a copy inside an appearance_images folder, not at the
        // cache file. The copy's byte count must match the original.
        val stored = File(Uri.parse(applied.customBackgroundUri).path!!)
        assertTrue(stored.isFile && stored.parentFile!!.name == "appearance_images")
        assertEquals(image.length(), stored.length())

        // Reopened, the applied custom profile can be deleted; the default comes back.
        val again = studio()
        // Delete asks for confirmation, and the positive button carries it out and ends the
        // screen.
        dialogAfter { again.findViewById<View>(R.id.btnDelete).performClick() }.positive()
        idleMainUntil(what = "deleted") { again.isFinishing }
        assertFalse(runBlocking { AppearanceStore.allProfiles(context) }.any { it.id == applied.id })
        // With the current profile deleted, the store falls back to the default profile's id.
        assertEquals(AppearanceStore.defaultProfile.id, AppearanceStore.currentNow(context).id)
    }
}
