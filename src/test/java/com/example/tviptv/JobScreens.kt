package com.example.tviptv

import android.view.View
import androidx.recyclerview.widget.RecyclerView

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

/** Per-test start state: the test key store and no services built for an earlier test. */
fun freshAppState() {
    TestKeyStore.install()
    ServiceLocator.clear()
}
