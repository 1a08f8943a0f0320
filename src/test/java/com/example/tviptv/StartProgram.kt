package com.example.tviptv

import androidx.recyclerview.widget.RecyclerView
import com.example.tviptv.stubs.XtreamStub
import com.example.tviptv.stubs.startStub
import com.example.tviptv.ui.HomeActivity
import com.example.tviptv.ui.LauncherActivity
import com.example.tviptv.ui.screens.TvFragment
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/**
 * The program's start under Robolectric (README: start command): launches LauncherActivity with
 * the real TvIptvApp and prints the screen it routed to. With `-Dtviptv.start.data=<data folder>`
 * the Xtream stand-in serves `<data folder>/xtream`, its account is saved first, as a login does,
 * and the Live TV section of Home is printed. Not part of the test run (name).
 */
@RunWith(AppTestRunner::class)
class StartProgram {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val server = System.getProperty("tviptv.start.data")?.let { startStub(XtreamStub(File(it, "xtream"))) }
        if (server != null) loginXtream(app, server)
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        val next = awaitStartedScreen(launcher)
        println("Start routed to: " + (next?.component?.className ?: "no screen"))
        if (server == null || next?.component?.className != HomeActivity::class.java.name) return

        val home = Robolectric.buildActivity(HomeActivity::class.java, next).setup().get()
        val tv = showSection(home, R.string.nav_tv, TvFragment::class.java).requireView()
        val categories = tv.findViewById<RecyclerView>(R.id.rvLeft)
        val channels = tv.findViewById<RecyclerView>(R.id.rvRight)
        idleMainUntil(60_000, "TV categories") { categories.rowTexts().isNotEmpty() && channels.rowTexts().isNotEmpty() }
        println("Live TV categories: " + categories.rowTexts())
        println("Channels listed: " + channels.rowTexts())
        server.shutdown()
    }
}
