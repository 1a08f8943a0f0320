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

/** Usage: StubServersKt DATA_DIR [XTREAM_PORT] — serves DATA_DIR/xtream until stopped. */
fun main(args: Array<String>) {
    val data = File(args.getOrElse(0) { "stubs/data" })
    val xtream = startStub(XtreamStub(File(data, "xtream")), args.getOrNull(1)?.toInt() ?: 8080)
    println("Xtream stand-in: http://127.0.0.1:${xtream.port}/ (data ${File(data, "xtream").absolutePath})")
    Thread.currentThread().join()
}
