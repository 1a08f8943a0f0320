// Starts the stand-in servers of stubs/ on loopback ports for a manual run (see README).
package com.example.tviptv.stubs

import java.io.File
import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockWebServer

/** Starts [dispatcher] on 127.0.0.1 ([port] 0 picks a free one). */
fun startStub(dispatcher: Dispatcher, port: Int = 0): MockWebServer =
    MockWebServer().apply {
        this.dispatcher = dispatcher
        start(InetAddress.getByName("127.0.0.1"), port)
    }

/**
 * Usage: StubServersKt DATA_DIR [FIRST_PORT] — serves the Xtream, Stalker, TMDB and cloud
 * stand-ins from DATA_DIR/{xtream,stalker,tmdb,cloud} on FIRST_PORT.. FIRST_PORT+3 until stopped.
 */
fun main(args: Array<String>) {
    val data = File(args.getOrElse(0) { "stubs/data" })
    val first = args.getOrNull(1)?.toInt() ?: 8080
    val stubs = listOf(
        "Xtream" to XtreamStub(File(data, "xtream")),
        "Stalker" to StalkerStub(File(data, "stalker")),
        "TMDB" to TmdbStub(File(data, "tmdb")),
        "Cloud" to CloudStub(File(data, "cloud")),
    )
    stubs.forEachIndexed { i, (name, dispatcher) ->
        val server = startStub(dispatcher, first + i)
        println("$name stand-in: http://127.0.0.1:${server.port}/")
    }
    Thread.currentThread().join()
}
