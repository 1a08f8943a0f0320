/*
 * Drives the profiles screen through its dialogs in Robolectric and checks the results both on
 * screen and in ProfilesStore. Each test instance builds its own activity as a field. Helpers read
 * row titles, find a row by name while ignoring the "✓ " mark on the active profile, and idle the
 * main looper until a row appears. Profile actions start from a long-press menu whose chosen item
 * opens a further dialog, so menu nests two dialogAfter calls. One test adds, renames, switches
 * and deletes a profile; the other sets a PIN, locks a live category behind it and shows that a
 * wrong PIN stops a rename.
 */
package com.example.tviptv.profiles

import com.example.tviptv.AppTestRunner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.tviptv.R
import com.example.tviptv.TestKeyStore
import com.example.tviptv.TestData
import com.example.tviptv.dialogAfter
import com.example.tviptv.idleMainUntil
import com.example.tviptv.input
import com.example.tviptv.lastToastText
import com.example.tviptv.loginXtream
import com.example.tviptv.pickItem
import com.example.tviptv.positive
import com.example.tviptv.ui.profiles.ProfilesActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

/** J47: profiles screen — add, rename, switch, delete; PIN, category locks, wrong PIN refused. */
@RunWith(AppTestRunner::class)
class ProfilesTest {
    /**
     * JUnit makes a new instance for every test, so each test gets a freshly created, started and
     * resumed activity.
     */
    private val activity = Robolectric.buildActivity(ProfilesActivity::class.java).setup().get()
    private val rv = activity.findViewById<RecyclerView>(R.id.rv)

    /**
     * findViewHolderForAdapterPosition only returns holders that are bound and laid out, so this
     * needs every row on screen; row's !! throws otherwise.
     */
    private fun titles() = (0 until rv.adapter!!.itemCount).map { row(it).findViewById<TextView>(R.id.title).text.toString() }
    private fun row(position: Int) = rv.findViewHolderForAdapterPosition(position)!!.itemView
    /**
     * The active profile's title carries a "✓ " prefix, as the switch check shows, so the prefix
     * is stripped before comparing; the result is -1 when no row matches.
     */
    private fun rowOf(name: String): Int = titles().indexOfFirst { it.removePrefix("✓ ") == name }
    private fun awaitRow(name: String) = idleMainUntil(what = "row $name") {
        // Checking position 0 first ensures the list has been laid out, since titles() would throw
        // on a missing holder.
        rv.findViewHolderForAdapterPosition(0) != null && rowOf(name) >= 0
    }

    private fun addProfile(name: String) {
        // The add dialog's text field takes the name and the positive button confirms; the wait
        // then covers the asynchronous save and the list reload.
        dialogAfter { activity.findViewById<TextView>(R.id.btnAdd).performClick() }.apply { input().setText(name); positive() }
        awaitRow(name)
    }

    /** Long-presses the profile row and picks [item] of its menu (0 rename, 1 PIN, 3 locks, 4 delete). */
    private fun menu(name: String, item: Int) = dialogAfter {
        // The outer dialogAfter captures the dialog opened by the chosen item; the inner one
        // captures the menu that the long press shows.
        dialogAfter {
            row(rowOf(name)).performLongClick()
        }.pickItem(item)
    }

    @Test
    fun addRenameSwitchAndDeleteProfile() {
        addProfile("Kids")
        menu("Kids", 0).apply { input().setText("Children"); positive() }
        awaitRow("Children")

        row(rowOf("Children")).performClick()
        // The active-profile label confirms the switch before the check mark on the row is
        // asserted.
        idleMainUntil(what = "switch") { activity.findViewById<TextView>(R.id.tvActive).text.contains("Children") }
        assertTrue(titles().contains("✓ Children"))

        // Item 4 opens a confirmation, and its positive button deletes the profile.
        menu("Children", 4).positive()
        idleMainUntil(what = "delete") { rowOf("Children") < 0 }
        // The deleted profile was active: another one takes its place.
        val active = runBlocking { ProfilesStore.activeProfileIdFlow(activity).first() }
        // The active id read from the store must still belong to a stored profile after the active
        // one was removed.
        assertTrue(runBlocking { ProfilesStore.profilesFlow(activity).first() }.any { it.id == active })
    }

    @Test
    fun pinLocksCategoryAndWrongPinIsRefused() {
        TestKeyStore.install()
        val server = TestData.xtream()
        // Logging in against the mock server gives the lock pickers categories to list.
        loginXtream(activity, server)
        addProfile("Teen")
        val pinDialog = menu("Teen", 1)
        pinDialog.input().setText("12")
        pinDialog.positive()
        // A two-digit PIN is refused, so the same dialog stays showing.
        assertTrue("short PIN refused", pinDialog.isShowing)
        pinDialog.input().setText("2468")
        pinDialog.positive()
        // A PIN counts as set once the row subtitle equals the runtime_pin_set string.
        idleMainUntil(what = "PIN set") { row(rowOf("Teen")).findViewById<TextView>(R.id.subtitle).text.toString() == activity.getString(R.string.runtime_pin_set) }

        // With the right PIN, lock the live category "Sport" (the pickers come live, movie, series).
        val unlock = menu("Teen", 3)
        // Item 3 first asks for the PIN; the correct PIN opens the live-category picker, which is
        // captured here.
        val live = dialogAfter { unlock.input().setText("2468"); unlock.positive() }
        // Clicks the position whose adapter item is "Sport"; first throws if there is no such
        // item.
        live.listView.let { lv -> lv.performItemClick(null, (0 until lv.count).first { lv.getItemAtPosition(it) == "Sport" }, 0) }
        // Confirming the live picker opens the movie picker, and confirming that one opens the
        // series picker; the three positives accept them in that order with only "Sport" ticked.
        dialogAfter { dialogAfter { live.positive() }.positive() }.positive()
        // Reads the stored profile again on every call, so each wait sees fresh data.
        val teen = { runBlocking { ProfilesStore.profilesFlow(activity).first() }.first { it.name == "Teen" } }
        idleMainUntil(what = "locks saved") {
            teen().lockedLiveCategories == listOf(2L) && lastToastText().contains(activity.getString(R.string.runtime_locks_saved_717e0996))
        }
        val relisted = System.currentTimeMillis() + 300
        // Lets 300 ms of wall-clock time pass while the main looper is idled, so the list reload
        // after saving can finish before the movie locks are read.
        idleMainUntil(what = "list reload") { System.currentTimeMillis() > relisted }
        // Only a live category was ticked, so no movie category is locked.
        assertEquals(emptyList<Long>(), teen().lockedMovieCategories)

        // A wrong PIN stops the rename: no rename dialog follows the PIN prompt.
        val prompt = menu("Teen", 0)
        prompt.input().setText("1111")
        prompt.positive()
        idleMainUntil(what = "wrong PIN toast") { lastToastText().contains(activity.getString(R.string.runtime_wrong_pin_fb524178)) }
        // The latest dialog is still the PIN prompt, which shows that no rename dialog followed.
        assertTrue(ShadowDialog.getLatestDialog() === prompt)

        // The lock applies to the profile once it is active; the PIN is verified by the store.
        runBlocking { ProfilesStore.setActive(activity, teen().id) }
        // isCategoryLocked looks at the active profile, so Teen was made active first; live id 1
        // was never ticked and stays unlocked.
        assertTrue(runBlocking { ProfilesStore.isCategoryLocked(activity, ProfilesStore.LockedType.LIVE, 2L) })
        assertFalse(runBlocking { ProfilesStore.isCategoryLocked(activity, ProfilesStore.LockedType.LIVE, 1L) })
        // pinHash!! relies on the PIN set earlier in this test.
        assertFalse(ProfilesStore.verifyPin(teen().id, "1111", teen().pinHash!!))
        server.shutdown()
    }
}
