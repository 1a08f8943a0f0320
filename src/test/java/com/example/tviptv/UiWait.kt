package com.example.tviptv

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Runs the main looper (and real background threads) until [condition] holds; fails after [timeoutMs]. */
fun idleMainUntil(timeoutMs: Long = 20_000, what: String = "condition", detail: () -> Any? = { null }, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (condition()) return
        Thread.sleep(20)
    }
    assertTrue("timed out waiting for $what ${detail() ?: ""} ${lastToastText()}", condition())
}

/** The dialog shown last (waits until one other than [previous] is showing). */
fun awaitDialog(previous: Dialog? = null): AlertDialog {
    idleMainUntil(what = "a dialog") {
        val d = ShadowDialog.getLatestDialog()
        d != null && d !== previous && d.isShowing
    }
    return ShadowDialog.getLatestDialog() as AlertDialog
}

/** Runs [action] and returns the dialog it opens (directly or after background work). */
fun dialogAfter(action: () -> Unit): AlertDialog {
    val before = ShadowDialog.getLatestDialog()
    action()
    return awaitDialog(before)
}

fun AlertDialog.input(): EditText = window!!.decorView.findAll(EditText::class.java).first()

fun AlertDialog.positive() { getButton(AlertDialog.BUTTON_POSITIVE).performClick() }

fun AlertDialog.pickItem(position: Int) { listView.performItemClick(null, position, position.toLong()) }

fun <T : View> View.findAll(type: Class<T>): List<T> {
    val out = ArrayList<T>()
    if (type.isInstance(this)) out += type.cast(this)
    if (this is ViewGroup) for (i in 0 until childCount) out += getChildAt(i).findAll(type)
    return out
}
