package com.example.tviptv

import android.app.Dialog
import androidx.datastore.preferences.core.edit
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Runs the main looper (and real background threads) until [done] holds; fails after [timeoutMs]. */
fun idleUntil(what: String = "condition", timeoutMs: Long = 20_000, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        if (done()) return
        Thread.sleep(20)
    }
    fail("Timed out waiting for $what")
}

/** The dialog shown last (AlertDialog or custom), once one is showing. */
fun awaitShownDialog(after: Dialog? = null): Dialog {
    var dialog: Dialog? = null
    idleUntil("a dialog") {
        dialog = ShadowDialog.getLatestDialog()?.takeIf { it !== after && it.isShowing }
        dialog != null
    }
    return dialog!!
}

/** Lays out [list] so its rows exist and returns the row view at [position]. */
fun RecyclerView.rowAt(position: Int): View {
    measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1920, 4000)
    return findViewHolderForAdapterPosition(position)?.itemView ?: error("no row at $position")
}

/** Clicks the list item labelled [label] of an AlertDialog list (setItems / single choice). */
fun androidx.appcompat.app.AlertDialog.clickItem(label: String) {
    val list = listView ?: error("dialog has no list")
    val labels = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
    val index = labels.indexOf(label)
    if (index < 0) error("no item '$label' in $labels")
    list.performItemClick(list.adapter.getView(index, null, list), index, index.toLong())
}

/** Texts of the toast shown last (DeltaToast builds a custom view of TextViews). */
fun lastToastText(): String {
    val toast = org.robolectric.shadows.ShadowToast.getLatestToast() ?: return ""
    fun texts(v: View?): List<String> = when (v) {
        is android.widget.TextView -> listOf(v.text.toString())
        is android.view.ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
    return org.robolectric.shadows.ShadowToast.getTextOfLatestToast().orEmpty() + texts(toast.view).joinToString(" ")
}

/**
 * Per-test start state: the test key store, and an empty preference DataStore (its instance is a
 * process singleton that outlives Robolectric's per-test app data), as on a fresh install.
 */
fun freshAppState(context: android.content.Context) {
    TestKeyStore.install()
    kotlinx.coroutines.runBlocking {
        with(com.example.tviptv.prefs.AppPrefs) {
            context.dataStore.edit { prefs -> prefs.clear() }
        }
    }
    ServiceLocator.clear()
}
