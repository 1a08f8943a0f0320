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

/** The row of Home's left menu entry [title]. */
fun menuRow(home: com.example.tviptv.ui.HomeActivity, title: Int): View {
    val menu = home.findViewById<RecyclerView>(R.id.leftMenu)
    val titles = listOf(R.string.nav_info, R.string.nav_tv, R.string.nav_movies, R.string.nav_series,
        R.string.nav_favorites, R.string.nav_search, R.string.nav_settings, R.string.nav_exit)
    return menu.rowAt(titles.indexOf(title))
}

/**
 * Shows the section of menu entry [title]. Home drops a press that comes while it is still
 * switching sections, so the entry is pressed again until its section shows.
 */
fun <T : androidx.fragment.app.Fragment> showSection(home: com.example.tviptv.ui.HomeActivity, title: Int, type: Class<T>): T {
    var shown: androidx.fragment.app.Fragment? = null
    idleMainUntil(60_000, "section ${home.getString(title)}") {
        shown = home.supportFragmentManager.primaryNavigationFragment
        (type.isInstance(shown) && shown!!.isVisible).also { if (!it) menuRow(home, title).performClick() }
    }
    return type.cast(shown)!!
}

/** The texts of each row of the list, joined per row. */
fun RecyclerView.rowTexts(): List<String> = (0 until (adapter?.itemCount ?: 0))
    .map { rowAt(it).findAll(android.widget.TextView::class.java).joinToString(" ") { v -> v.text } }

/** Opens Home, kept in [opened] to be closed, once it shows its first section (Info). */
fun openHome(opened: MutableList<org.robolectric.android.controller.ActivityController<*>>): com.example.tviptv.ui.HomeActivity {
    val home = org.robolectric.Robolectric.buildActivity(com.example.tviptv.ui.HomeActivity::class.java).setup().also { opened += it }.get()
    idleMainUntil(what = "info section") { home.supportFragmentManager.findFragmentByTag("home:info") is com.example.tviptv.ui.screens.InfoFragment }
    return home
}
