package androidx.media3.exoplayer.hls

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSourceUtil
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import java.io.InterruptedIOException

/**
 * Stand-in for media3-exoplayer-hls, which the registry here does not serve. DefaultMediaSourceFactory
 * loads [Factory] by name for HLS items (the app's live channels and timeshift buffer). It plays an
 * HLS media playlist as one MPEG-TS stream: [PlaylistDataSource] reads the playlist (the first
 * variant of a master playlist), then its segments one after another, and for a live playlist
 * (no #EXT-X-ENDLIST) reloads it for the segments that follow. Demuxing is media3's own progressive
 * source. No adaptive switching, encryption, discontinuities or seeking within a live window.
 */
class HlsMediaSource private constructor() {
    class Factory(dataSourceFactory: DataSource.Factory) : MediaSource.Factory {
        private val progressive = ProgressiveMediaSource.Factory(PlaylistDataSource.Factory(dataSourceFactory))

        override fun setDrmSessionManagerProvider(provider: DrmSessionManagerProvider): Factory =
            apply { progressive.setDrmSessionManagerProvider(provider) }

        override fun setLoadErrorHandlingPolicy(policy: LoadErrorHandlingPolicy): Factory =
            apply { progressive.setLoadErrorHandlingPolicy(policy) }

        override fun getSupportedTypes(): IntArray = intArrayOf(C.CONTENT_TYPE_HLS)

        override fun createMediaSource(mediaItem: MediaItem): MediaSource = progressive.createMediaSource(mediaItem)
    }
}

/** The segments of an HLS media playlist read as one stream. */
internal class PlaylistDataSource(private val upstream: DataSource.Factory) : DataSource {
    class Factory(private val upstream: DataSource.Factory) : DataSource.Factory {
        override fun createDataSource(): DataSource = PlaylistDataSource(upstream)
    }

    private val listeners = mutableListOf<TransferListener>()
    private val pending = ArrayDeque<Uri>()
    private var spec: DataSpec? = null
    private var playlistUri: Uri? = null
    private var nextSequence = 0L
    private var ended = false
    private var targetDurationMs = 2_000L
    private var segment: DataSource? = null

    override fun addTransferListener(transferListener: TransferListener) {
        listeners += transferListener
    }

    override fun open(dataSpec: DataSpec): Long {
        spec = dataSpec
        playlistUri = dataSpec.uri
        loadPlaylist()
        // The first segment is opened at once, so that its URI and headers pick the extractor.
        openNextSegment()
        // A retried load resumes at a byte position of the stream: the bytes before it are skipped.
        var skip = dataSpec.position
        val scratch = ByteArray(8 * 1024)
        while (skip > 0) {
            val read = read(scratch, 0, minOf(skip, scratch.size.toLong()).toInt())
            if (read == C.RESULT_END_OF_INPUT) break
            skip -= read
        }
        return C.LENGTH_UNSET.toLong()
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        while (true) {
            val current = segment ?: openNextSegment() ?: return C.RESULT_END_OF_INPUT
            val read = current.read(buffer, offset, length)
            if (read != C.RESULT_END_OF_INPUT) return read
            current.close()
            segment = null
        }
    }

    /** Opens the next listed segment; a live playlist is reloaded until it lists one. */
    private fun openNextSegment(): DataSource? {
        while (pending.isEmpty()) {
            if (ended) return null
            try {
                Thread.sleep(targetDurationMs / 2)
            } catch (e: InterruptedException) {
                throw InterruptedIOException()
            }
            loadPlaylist()
        }
        val source = newSource()
        source.open(whole(pending.removeFirst()))
        segment = source
        return source
    }

    private fun loadPlaylist() {
        var uri = playlistUri!!
        var lines = fetch(uri)
        // A master playlist: the first variant stream is played.
        lines.indexOfFirst { it.startsWith("#EXT-X-STREAM-INF") }.takeIf { it >= 0 }?.let { index ->
            uri = resolve(uri, lines.drop(index + 1).first { it.isNotEmpty() && !it.startsWith("#") })
            playlistUri = uri
            lines = fetch(uri)
        }
        var sequence = lines.firstNotNullOfOrNull { it.tagValue("#EXT-X-MEDIA-SEQUENCE")?.toLongOrNull() } ?: 0L
        lines.firstNotNullOfOrNull { it.tagValue("#EXT-X-TARGETDURATION")?.toLongOrNull() }?.let { targetDurationMs = it * 1000 }
        ended = lines.any { it.startsWith("#EXT-X-ENDLIST") }
        for (line in lines) {
            if (line.isEmpty() || line.startsWith("#")) continue
            if (sequence >= nextSequence) {
                pending.addLast(resolve(uri, line))
                nextSequence = sequence + 1
            }
            sequence++
        }
    }

    private fun fetch(uri: Uri): List<String> {
        val source = newSource()
        try {
            source.open(whole(uri))
            return String(DataSourceUtil.readToEnd(source), Charsets.UTF_8).lines().map { it.trim() }
        } finally {
            DataSourceUtil.closeQuietly(source)
        }
    }

    /** The load's request (headers included) for all of [uri]. */
    private fun whole(uri: Uri): DataSpec = spec!!.buildUpon().setUri(uri).setPosition(0).setLength(C.LENGTH_UNSET.toLong()).build()

    private fun newSource(): DataSource = upstream.createDataSource().also { source -> listeners.forEach(source::addTransferListener) }

    private fun resolve(base: Uri, reference: String): Uri = Uri.parse(java.net.URI(base.toString()).resolve(reference).toString())

    private fun String.tagValue(tag: String): String? = if (startsWith("$tag:")) substringAfter(':').trim() else null

    override fun getUri(): Uri? = segment?.uri ?: playlistUri

    override fun getResponseHeaders(): Map<String, List<String>> = segment?.responseHeaders ?: emptyMap()

    override fun close() {
        segment?.let(DataSourceUtil::closeQuietly)
        segment = null
        pending.clear()
        nextSequence = 0L
        ended = false
    }
}
