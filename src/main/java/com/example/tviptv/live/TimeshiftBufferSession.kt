/*
 * Records a live channel into a rolling window of local segment files and serves them back as an
 * HLS playlist over a loopback HTTP server, so a player can pause and rewind. start() opens the
 * server socket and launches a capture coroutine. captureSource sniffs the response and either
 * follows a live HLS playlist or cuts raw MPEG-TS into segments of roughly two seconds. Both paths
 * pass finished files to addSegment, which trims the oldest entries under lock, while server
 * threads read the same list through snapshot. stop() cancels capture, closes the socket and
 * deletes the cache directory, and a stopped session cannot be started again.
 */
package com.example.tviptv.live

import android.content.Context
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.roundToLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Локальный TS/HLS recorder для pause/rewind живого канала.
 */
internal class TimeshiftBufferSession(
    context: Context,
    private val scope: CoroutineScope,
    private val client: OkHttpClient,
    private val sourceUrl: String,
    private val headers: Map<String, String>,
    private val maxWindowSeconds: Int = DEFAULT_WINDOW_SECONDS,
    private val maxWindowBytes: Long = DEFAULT_WINDOW_BYTES,
) {
    private val app = context.applicationContext
    /**
     * Each session gets its own random subdirectory under the cache dir, and stop() deletes it
     * recursively.
     */
    private val directory = File(app.cacheDir, "timeshift/${UUID.randomUUID()}").apply { mkdirs() }
    /**
     * A private Dispatcher lets stop() cancel every call made by this session and shut down its
     * threads without affecting calls on the shared client.
     */
    private val sessionClient = client.newBuilder()
        .dispatcher(Dispatcher())
        .build()
    /**
     * Guards segments; the capture side and the server threads both go through it.
     */
    private val lock = Any()
    private val segments = mutableListOf<LocalHlsSegment>()
    /**
     * Runs the accept loop plus one task per incoming connection.
     */
    private val serverExecutor: ExecutorService = Executors.newCachedThreadPool()

    private var serverSocket: ServerSocket? = null
    private var captureJob: Job? = null

    /**
     * Volatile because the capture coroutine, server threads and callers all read it.
     */
    @Volatile
    var stopped = false
        private set

    @Volatile
    private var captureEnded = false

    @Volatile
    private var lastError: String? = null

    /**
     * Grows without reuse and names both the segment file and its URL, so an evicted sequence
     * number never points to a newer file.
     */
    private var nextSequence = 0L

    /**
     * Reports port 0 until start() has opened the socket.
     */
    val playlistUrl: String
        get() = "http://127.0.0.1:${serverSocket?.localPort ?: 0}/live.m3u8"

    fun start() {
        // A second call returns at once, including after stop(), because captureJob stays set.
        if (captureJob != null) return
        serverSocket = ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"))
        serverExecutor.execute { acceptLoop() }
        captureJob = scope.launch(Dispatchers.IO) {
            try {
                // Failures after stop() are ignored, since cancelling calls and closing streams
                // throws by design.
                runCatching { captureSource() }
                    .onFailure { error -> if (!stopped) lastError = error.message ?: error.javaClass.simpleName }
            } finally {
                // Set even on failure, so the playlist built on each request can tell that capture
                // has ended.
                captureEnded = true
            }
        }
    }

    /**
     * Polls every 150 ms. It returns true as soon as MIN_READY_SEGMENTS (1) segment exists and
     * false once an error is recorded. On timeout or stop it returns whether any segment exists.
     */
    suspend fun awaitReady(timeoutMs: Long = 18_000L): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!stopped && System.currentTimeMillis() < deadline) {
            if (snapshot().size >= MIN_READY_SEGMENTS) return true
            if (lastError != null) return false
            delay(150)
        }
        return snapshot().isNotEmpty()
    }

    fun bufferedSeconds(): Int = synchronized(lock) {
        // Durations are summed and then rounded, e.g. 2.04 + 1.98 + 2.1 = 6.12, giving 6.
        segments.sumOf { it.durationSeconds }.roundToLong().toInt()
    }

    /**
     * Returns false before start(), because serverSocket is still null.
     */
    fun isHealthy(): Boolean = !stopped && lastError == null && serverSocket?.isClosed == false

    fun getLastError(): String? = lastError

    fun stop() {
        if (stopped) return
        // The flag is set first so that capture callbacks and addSegment discard any file that
        // finishes from here on.
        stopped = true
        captureJob?.cancel()
        // Cancelling the calls unblocks the blocking execute() and the stream reads on the capture
        // thread.
        sessionClient.dispatcher.cancelAll()
        sessionClient.dispatcher.executorService.shutdownNow()
        // Closing the socket makes accept() throw, which ends acceptLoop.
        runCatching { serverSocket?.close() }
        serverExecutor.shutdownNow()
        synchronized(lock) {
            segments.forEach { runCatching { it.file.delete() } }
            segments.clear()
        }
        runCatching { directory.deleteRecursively() }
    }

    private suspend fun captureSource() {
        val request = Request.Builder().url(sourceUrl).get().apply {
            headers.forEach { (name, value) -> header(name, value) }
        }.build()
        // execute() blocks, which is acceptable only because capture runs on Dispatchers.IO; use
        // closes the response on every path.
        sessionClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Timeshift HTTP ${response.code}")
            val body = response.body ?: throw IOException("Timeshift stream is empty")
            val input = BufferedInputStream(body.byteStream(), TS_PACKET_BYTES * 512)
            // Заглядываем в начало потока, чтобы отличить HLS-плейлист от сырого MPEG-TS
            input.mark(SNIFF_BYTES)
            // The read may return fewer than 64 bytes. It never returns more than the mark limit,
            // so reset() stays valid.
            val head = ByteArray(SNIFF_BYTES)
            val headLength = input.read(head).coerceAtLeast(0)
            input.reset()
            val contentType = response.header("Content-Type").orEmpty().lowercase()
            // Uses the URL of the final request after redirects, so later playlist and segment
            // URLs are resolved against it.
            val sourcePlaylistUrl = response.request.url.toString()
            // Any one signal is enough, e.g. a Content-Type of application/vnd.apple.mpegurl
            // matches "mpegurl".
            val hlsLike = HlsStreamTools.looksLikeHls(sourcePlaylistUrl) ||
                contentType.contains("mpegurl") ||
                contentType.contains("m3u8") ||
                headLength > 0 && String(head, 0, headLength).trimStart().startsWith("#EXTM3U")
            if (hlsLike) {
                // Reads the whole first playlist into memory as text.
                val playlistText = BufferedReader(InputStreamReader(input, Charsets.UTF_8), 8 * 1024)
                    .use { reader -> reader.readText() }
                captureHls(sourcePlaylistUrl, playlistText)
            } else {
                captureDirectTs(input)
            }
        }
    }

    private suspend fun captureHls(finalSourceUrl: String, initialPlaylistText: String) {
        val seen = LinkedHashSet<String>()
        HlsStreamTools.followLivePlaylist(
            client = sessionClient,
            initialUrl = finalSourceUrl,
            headers = headers,
            alreadySeen = seen,
            initialPlaylistText = initialPlaylistText,
        ) { segment, data ->
            if (stopped) return@followLivePlaylist
            val sequence = nextSequence++
            val file = File(directory, "segment_$sequence.ts")
            BufferedOutputStream(file.outputStream(), 8 * 1024).use { output -> output.write(data) }
            if (stopped) {
                file.delete()
            } else {
                // Durations are floored at 0.1 s.
                addSegment(LocalHlsSegment(sequence, file, segment.durationSeconds.coerceAtLeast(0.1)))
            }
        }
    }

    // Режет сырой MPEG-TS на сегменты примерно по SEGMENT_NS
    private fun captureDirectTs(input: BufferedInputStream) {
        var sequence = nextSequence++
        var file = File(directory, "segment_$sequence.ts")
        var output = BufferedOutputStream(file.outputStream(), TS_PACKET_BYTES * 512)
        var startedAt = System.nanoTime()
        var packetsInSegment = 0
        var packetsTotal = 0L
        try {
            while (!stopped && scope.isActive) {
                val packet = readTsPacket(input) ?: break
                val now = System.nanoTime()
                // A cut needs both more than 64 packets (over 12,032 bytes) and at least 2 s of
                // wall-clock time, so durations reflect arrival time rather than stream
                // timestamps.
                if (packetsInSegment > MIN_PACKETS_PER_SEGMENT && now - startedAt >= SEGMENT_NS) {
                    finishSegment(output, startedAt, packetsInSegment, sequence, file, now)
                    sequence = nextSequence++
                    file = File(directory, "segment_$sequence.ts")
                    output = BufferedOutputStream(file.outputStream(), TS_PACKET_BYTES * 512)
                    startedAt = now
                    packetsInSegment = 0
                }
                output.write(packet)
                packetsInSegment++
                packetsTotal++
            }
        } finally {
            // After stop the partial file is discarded. Otherwise, for example at end of stream,
            // the last partial segment is still published.
            if (stopped) {
                runCatching { output.close() }
                runCatching { file.delete() }
            } else {
                runCatching { finishSegment(output, startedAt, packetsInSegment, sequence, file, System.nanoTime()) }
            }
        }
        // No complete packet was ever read. start() records this message as lastError.
        if (packetsTotal == 0L && !stopped) throw IOException("Stream is not MPEG-TS")
    }

    private fun finishSegment(
        output: BufferedOutputStream,
        startedAt: Long,
        packets: Int,
        sequence: Long,
        file: File,
        endedAt: Long,
    ) {
        output.flush()
        output.close()
        // The duration is the elapsed arrival time, e.g. 2.3e9 ns gives 2.3 s, with a 0.1 s floor.
        val duration = ((endedAt - startedAt) / 1_000_000_000.0).coerceAtLeast(0.1)
        // A segment with no packets, e.g. when the stream ends before the first packet, is deleted
        // rather than listed.
        if (packets > 0) {
            addSegment(LocalHlsSegment(sequence, file, duration))
        } else {
            file.delete()
        }
    }

    private fun readTsPacket(input: BufferedInputStream): ByteArray? {
        // Пропускаем байты до sync-байта TS-пакета
        var value = input.read()
        // Discards bytes until the 0x47 sync byte, and returns null at end of stream.
        while (value >= 0 && value.toUByte().toInt() != TS_SYNC_BYTE) value = input.read()
        if (value < 0) return null
        val packet = ByteArray(TS_PACKET_BYTES)
        packet[0] = TS_SYNC_BYTE.toByte()
        var offset = 1
        // read may return fewer bytes than asked, so the loop fills the packet. End of stream in
        // mid-packet drops the partial packet.
        while (offset < TS_PACKET_BYTES) {
            val read = input.read(packet, offset, TS_PACKET_BYTES - offset)
            if (read < 0) return null
            offset += read
        }
        return packet
    }

    private fun addSegment(segment: LocalHlsSegment) {
        synchronized(lock) {
            if (stopped) {
                runCatching { segment.file.delete() }
                return
            }
            segments += segment
            // Byte and duration totals are recomputed from the whole list on every add.
            var bytes = segments.sumOf { it.file.length() }
            var duration = segments.sumOf { it.durationSeconds }
            // The cap is the configured limit or a quarter of free space, whichever is smaller,
            // but at least 1 MiB. With 2 GiB free and the 2 GiB default, the cap is 512 MiB.
            val maxBytes = minOf(maxWindowBytes, (directory.usableSpace / 4).coerceAtLeast(1024L * 1024L))
            // Drops the oldest entries until both limits hold, but always keeps at least one
            // segment. With 2 s segments the 30-minute default holds about 900.
            while (segments.size > 1 && (duration > maxWindowSeconds || bytes > maxBytes)) {
                val removed = segments.removeAt(0)
                duration -= removed.durationSeconds
                bytes -= removed.file.length()
                runCatching { removed.file.delete() }
            }
        }
    }

    private fun snapshot(): List<LocalHlsSegment> = synchronized(lock) { segments.toList() }

    private fun acceptLoop() {
        while (!stopped) {
            // accept() throws once stop() closes the socket; getOrNull turns that into null and
            // the loop ends.
            val socket = runCatching { serverSocket?.accept() }.getOrNull() ?: break
            // After shutdownNow the executor rejects new tasks, so the accepted socket is closed
            // here.
            runCatching { serverExecutor.execute { serve(socket) } }
                .onFailure { runCatching { socket.close() } }
        }
    }

    private fun serve(socket: Socket) {
        socket.use {
            runCatching {
                // A client that stalls for 10 s makes the read throw, which runCatching absorbs
                // before use closes the socket.
                socket.soTimeout = 10_000
                val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.US_ASCII))
                val requestLine = reader.readLine().orEmpty()
                // Request headers are read up to the blank line and ignored.
                while (true) {
                    val line = reader.readLine() ?: break
                    if (line.isEmpty()) break
                }
                // "GET /segment/12.ts?x=1 HTTP/1.1" becomes "/segment/12.ts".
                val path = requestLine.split(' ').getOrNull(1).orEmpty().substringBefore('?')
                when {
                    path == "/live.m3u8" -> {
                        val segmentsSnapshot = snapshot()
                        val playlist = HlsStreamTools.playlistText(segmentsSnapshot, captureEnded)
                            .toByteArray(Charsets.UTF_8)
                        writeResponse(socket, "application/vnd.apple.mpegurl", playlist)
                    }
                    path.startsWith("/segment/") -> {
                        // "/segment/12.ts" gives 12. A non-numeric name gives null, which matches
                        // no segment and leads to 404.
                        val requested = path.substringAfterLast('/').substringBefore('.').toLongOrNull()
                        // Only segments still in the window are found, so evicted sequence numbers
                        // get 404.
                        val file = synchronized(lock) {
                            segments.firstOrNull { it.sequence == requested }?.file
                        }
                        if (file == null || !file.isFile) writeStatus(socket, 404, "Not Found")
                        else writeFile(socket, file)
                    }
                    else -> writeStatus(socket, 404, "Not Found")
                }
            }
        }
    }

    /**
     * The file is streamed with Content-Length from its current size, and the connection closes
     * after one response.
     */
    private fun writeFile(socket: Socket, file: File) {
        val output = socket.getOutputStream().buffered()
        val header = "HTTP/1.1 200 OK\r\nContent-Type: video/mp2t\r\nContent-Length: ${file.length()}\r\nConnection: close\r\n\r\n"
        output.write(header.toByteArray(Charsets.US_ASCII))
        file.inputStream().buffered().use { it.copyTo(output) }
        output.flush()
    }

    private fun writeResponse(socket: Socket, contentType: String, body: ByteArray) {
        val output = socket.getOutputStream().buffered()
        // no-cache makes the player fetch the growing live playlist again instead of reusing a
        // cached copy.
        val header = "HTTP/1.1 200 OK\r\nContent-Type: $contentType\r\nCache-Control: no-cache\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n"
        output.write(header.toByteArray(Charsets.US_ASCII))
        output.write(body)
        output.flush()
    }

    private fun writeStatus(socket: Socket, code: Int, message: String) {
        // The body repeats the status, e.g. "404 Not Found".
        val body = "$code $message".toByteArray(Charsets.UTF_8)
        val output = socket.getOutputStream().buffered()
        val header = "HTTP/1.1 $code $message\r\nContent-Type: text/plain\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n"
        output.write(header.toByteArray(Charsets.US_ASCII))
        output.write(body)
        output.flush()
    }

    companion object {
        /**
         * One buffered segment is enough for awaitReady to report ready.
         */
        private const val MIN_READY_SEGMENTS = 1
        const val DEFAULT_WINDOW_SECONDS = 30 * 60
        /**
         * 2 GiB upper bound for the window, further limited by free disk space.
         */
        private const val DEFAULT_WINDOW_BYTES = 2L * 1024L * 1024L * 1024L
        /**
         * Fixed MPEG-TS packet size; the stream buffers are sized as 512 packets.
         */
        private const val TS_PACKET_BYTES = 188
        private const val TS_SYNC_BYTE = 0x47
        private const val MIN_PACKETS_PER_SEGMENT = 64
        /**
         * Target length of a raw TS segment: 2 s in nanoseconds.
         */
        private const val SEGMENT_NS = 2_000_000_000L
        /**
         * Enough bytes to find "#EXTM3U" after some leading whitespace.
         */
        private const val SNIFF_BYTES = 64
    }
}
