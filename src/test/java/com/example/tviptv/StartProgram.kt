package com.example.tviptv

import com.example.tviptv.ui.LauncherActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

/**
 * The program's start under Robolectric (README: start command): launches LauncherActivity with
 * the real TvIptvApp and prints the screen it routed to. Not part of the test run (name).
 */
@RunWith(AppTestRunner::class)
class StartProgram {
    @Test
    fun start() {
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        val next = awaitStartedScreen(launcher)
        println("Start routed to: " + (next?.component?.className ?: "no screen"))
    }
}
