// Starts the stand-in servers of stubs/ on loopback ports for a manual run (see README).
package com.example.tviptv.stubs

import java.io.File
import java.io.FilterInputStream
import java.io.InputStream
import java.io.PushbackInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import javax.net.ServerSocketFactory
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockWebServer

/** Starts [dispatcher] on 127.0.0.1 ([port] 0 picks a free one). */
fun startStub(dispatcher: Dispatcher, port: Int = 0): MockWebServer =
    MockWebServer().apply {
        this.dispatcher = dispatcher
        serverSocketFactory = PlainHttpSockets
        start(InetAddress.getByName("127.0.0.1"), port)
    }

/**
 * Like a plain-HTTP server, the stand-ins close a connection that opens with a TLS handshake
 * (https:// to their port); MockWebServer alone would wait for a request line that never comes.
 */
private object PlainHttpSockets : ServerSocketFactory() {
    override fun createServerSocket(): ServerSocket = object : ServerSocket() {
        override fun accept(): Socket = TlsRefusingSocket().also { implAccept(it) }
    }

    override fun createServerSocket(port: Int): ServerSocket =
        createServerSocket().apply { bind(InetSocketAddress(port)) }

    override fun createServerSocket(port: Int, backlog: Int): ServerSocket =
        createServerSocket().apply { bind(InetSocketAddress(port), backlog) }

    override fun createServerSocket(port: Int, backlog: Int, address: InetAddress): ServerSocket =
        createServerSocket().apply { bind(InetSocketAddress(address, port), backlog) }
}

private class TlsRefusingSocket : Socket() {
    private val input: InputStream by lazy {
        val raw = PushbackInputStream(super.getInputStream(), 1)
        object : FilterInputStream(raw) {
            private var checked = false
            private var refused = false

            // 0x16 opens a TLS handshake record; it reads as the end of the connection.
            private fun open(): Boolean {
                if (!checked) {
                    checked = true
                    val first = raw.read()
                    if (first == 0x16) refused = true else if (first >= 0) raw.unread(first)
                }
                return !refused
            }

            override fun read(): Int = if (open()) super.read() else -1
            override fun read(b: ByteArray, off: Int, len: Int): Int = if (open()) super.read(b, off, len) else -1
        }
    }

    override fun getInputStream(): InputStream = input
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
