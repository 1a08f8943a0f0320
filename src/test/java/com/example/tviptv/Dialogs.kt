package com.example.tviptv

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.example.tviptv.localization.uiText
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** The dialog on screen (AppCompat), or null. */
fun shownDialog(): AlertDialog? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }

/** Labels of the shown dialog's list rows. */
fun dialogRows(): List<String> {
    val list = shownDialog()?.listView ?: return emptyList()
    return (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
}

/** Clicks the first row of the shown dialog's list whose label contains [label]. */
fun chooseRow(label: String) {
    val list = shownDialog()!!.listView
    val index = dialogRows().indexOfFirst { it.contains(label) }
    check(index >= 0) { "No row '$label' in ${dialogRows()}" }
    list.performItemClick(list.adapter.getView(index, null, list), index, list.adapter.getItemId(index))
}

/** Clicks a button of the shown dialog (DialogInterface.BUTTON_POSITIVE...). */
fun pressDialogButton(which: Int = DialogInterface.BUTTON_POSITIVE) {
    shownDialog()!!.getButton(which).performClick()
    org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
}

/** A string as the program shows it. */
fun text(id: Int, vararg args: Any): String = RuntimeEnvironment.getApplication().uiText(id, *args)
