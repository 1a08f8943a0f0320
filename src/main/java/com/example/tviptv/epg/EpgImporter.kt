/*
 * Downloads XMLTV guide data from the provider's xmltv.php endpoint and from a fixed set of public
 * sources, parses it, and replaces each document's channels and programs in the Room database.
 * Each remote document has a documentId whose sync state (ETag, Last-Modified, timestamps, last
 * error, counts) is read before the request and written after it, so later requests can be
 * conditional and failures are recorded. refreshAll runs the provider first, then each EpgSource
 * in turn, adds up the per-document outcomes and finally prunes old programs. MOJTV works
 * differently: an HTML catalog supplies its channels, and programs are fetched for three days for
 * each manually mapped channel. A failing download or parse is caught and recorded per document,
 * so the other documents still refresh, while coroutine cancellation is rethrown.
 */
package com.example.tviptv.epg

import android.content.Context
import android.os.Build
import android.text.Html
import androidx.room.withTransaction
import com.example.tviptv.net.NetworkModule
import com.example.tviptv.prefs.XtreamCreds
import java.io.InputStream
import java.io.PushbackInputStream
import java.security.MessageDigest
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

class EpgImporter(private val context: Context) {

    /**
     * The database and HTTP clients are built from the application context, not from the context
     * passed in.
     */
    private val appContext = context.applicationContext
    private val db = EpgDatabase.get(appContext)
    private val client = NetworkModule.okHttp(appContext)

    companion object {
        private const val MOJTV_CATALOG_URL = "https://mojtv.net/xmltv/"
        private const val MOJTV_SERVICE_URL = "https://mojtv.net/xmltv/service.ashx"
        private val MOJTV_LINK = Regex(
            "(?is)href=[\\\"'][^\\\"']*kanal_id=(\\d+)[^\\\"']*[\\\"'][^>]*>(.*?)</a>"
        )

        // Trims and lowercases both parts, so the same account with different casing or stray
        // spaces gets the same key. The NUL separator keeps "ab"+"c" and "a"+"bc" apart. Only the
        // first 10 digest bytes are kept, each printed as two hex digits, so the key is always 20
        // characters long.
        fun providerKey(creds: XtreamCreds): String {
            val base = creds.baseUrl.trim().lowercase()
            val user = creds.username.trim().lowercase()
            val digest = MessageDigest.getInstance("SHA-256")
                .digest("$base\u0000$user".toByteArray(Charsets.UTF_8))
            return digest.take(10).joinToString("") { "%02x".format(it) }
        }

        fun providerSourceId(providerKey: String): String = "provider:$providerKey"

        // Four compressed documents, each given the id "epgshare:" plus its code, for example
        // "epgshare:HR".
        internal val EPG_SHARE_DOCUMENTS = listOf(
            "HR" to "https://epgshare01.online/epgshare01/epg_ripper_HR1.xml.gz",
            "RS" to "https://epgshare01.online/epgshare01/epg_ripper_RS1.xml.gz",
            "BA" to "https://epgshare01.online/epgshare01/epg_ripper_BA1.xml.gz",
            "SPORTKLUB" to "https://epgshare01.online/epgshare01/epg_ripper_SPORTKLUB1.xml.gz"
        ).map { (code, url) ->
            DocumentSpec(sourceId = EpgSource.EPG_SHARE.id, documentId = "epgshare:$code", url = url)
        }

        // 5 + 3 + 2 + 1 + 3 = 14 documents. Slashes in the path become colons in the id, so
        // "Croatia/croatia1" gives "globetv:Croatia:croatia1", while the URL keeps the slash.
        internal val GLOBE_TV_DOCUMENTS = buildList {
            for (index in 1..5) add("Croatia/croatia$index")
            for (index in 1..3) add("Serbia/serbia$index")
            for (index in 1..2) add("Bosnia/bosnia$index")
            add("Montenegro/montenegro1")
            for (index in 1..3) add("Slovenia/slovenia$index")
        }.map { path ->
            DocumentSpec(
                sourceId = EpgSource.GLOBE_TV.id,
                documentId = "globetv:" + path.replace('/', ':'),
                url = "https://raw.githubusercontent.com/globetvapp/epg/main/$path.xml"
            )
        }

        internal val TV_PROFIL_DOCUMENTS = listOf(
            DocumentSpec(
                sourceId = EpgSource.TV_PROFIL.id,
                documentId = "tvprofil:free",
                url = "https://tvprofil.net/xmltv/data/epg_tvprofil.net.xml"
            )
        )
    }

    /**
     * Sources run one after another on the IO dispatcher. The report only adds up document counts,
     * so a single failed source shows as a rise in failedDocuments, not as an exception.
     */
    suspend fun refreshAll(creds: XtreamCreds, force: Boolean = false): EpgRefreshReport = withContext(Dispatchers.IO) {
        var updated = 0
        var unchanged = 0
        var failed = 0
        fun add(report: EpgRefreshReport) {
            updated += report.updatedDocuments
            unchanged += report.unchangedDocuments
            failed += report.failedDocuments
        }

        add(refreshProvider(creds, force))
        add(refreshSource(EpgSource.EPG_SHARE, creds, force))
        add(refreshSource(EpgSource.MOJTV, creds, force))
        add(refreshSource(EpgSource.GLOBE_TV, creds, force))
        add(refreshSource(EpgSource.TV_PROFIL, creds, force))
        // Runs after every source has been written. The cutoff is 24 × 3,600,000 = 86,400,000 ms
        // before now.
        db.programDao().deleteExpired(System.currentTimeMillis() - 24L * 3_600_000L)
        EpgRefreshReport(updated, unchanged, failed)
    }

    suspend fun refreshSource(
        source: EpgSource,
        creds: XtreamCreds,
        force: Boolean = false
    ): EpgRefreshReport = withContext(Dispatchers.IO) {
        when (source) {
            EpgSource.EPG_SHARE -> refreshDocuments(EPG_SHARE_DOCUMENTS, force)
            EpgSource.MOJTV -> refreshMojTv(force)
            EpgSource.GLOBE_TV -> refreshDocuments(GLOBE_TV_DOCUMENTS, force)
            EpgSource.TV_PROFIL -> refreshDocuments(TV_PROFIL_DOCUMENTS, force)
        }
    }

    /**
     * A password equal to the fixed marker skips the provider entirely and reports zero documents.
     * An unparseable base URL counts as one failure but writes no source state, because no
     * documentId has been used yet.
     */
    suspend fun refreshProvider(creds: XtreamCreds, force: Boolean = false): EpgRefreshReport {
        if (creds.password == "__DELTA_STALKER_PORTAL__") return EpgRefreshReport(0, 0, 0)
        val key = providerKey(creds)
        val sourceId = providerSourceId(key)
        val base = creds.baseUrl.toHttpUrlOrNull() ?: return EpgRefreshReport(0, 0, 1)
        val url = base.newBuilder()
            .addPathSegment("xmltv.php")
            .addQueryParameter("username", creds.username)
            .addQueryParameter("password", creds.password)
            .build()
            .toString()
        return refreshDocuments(
            listOf(
                DocumentSpec(
                    sourceId = sourceId,
                    documentId = "provider:$key",
                    url = url,
                    providerBaseUrl = creds.baseUrl
                )
            ),
            force
        )
    }

    suspend fun refreshMojTvChannel(channelId: String, channelName: String?): Boolean =
        withContext(Dispatchers.IO) { refreshMojTvPrograms(channelId, channelName) }

    /**
     * Documents are fetched one at a time, in list order. Each outcome increments exactly one of
     * the three counters.
     */
    internal suspend fun refreshDocuments(
        specs: List<DocumentSpec>,
        force: Boolean
    ): EpgRefreshReport {
        var updated = 0
        var unchanged = 0
        var failed = 0
        specs.forEach { spec ->
            when (refreshDocument(spec, force)) {
                DocumentResult.UPDATED -> updated++
                DocumentResult.UNCHANGED -> unchanged++
                DocumentResult.FAILED -> failed++
            }
        }
        return EpgRefreshReport(updated, unchanged, failed)
    }

    /**
     * Works out one document's outcome: UNCHANGED on 304, UPDATED after a successful parse and
     * store, FAILED on any other error. In every case the stored state is updated.
     */
    private suspend fun refreshDocument(spec: DocumentSpec, force: Boolean): DocumentResult {
        val old = db.sourceStateDao().get(spec.documentId)
        val request = Request.Builder().url(spec.url).get().apply {
            // force leaves out the stored validators, so the server must send the full document.
            // Blank validators are also left out, which avoids sending an empty conditional
            // header.
            if (!force) {
                old?.etag?.takeIf { it.isNotBlank() }?.let { header("If-None-Match", it) }
                old?.lastModified?.takeIf { it.isNotBlank() }?.let { header("If-Modified-Since", it) }
            }
        }.build()
        val attemptAt = System.currentTimeMillis()
        return try {
            // Documents that carry providerBaseUrl use the provider-specific client; every other
            // document uses the shared client.
            val docClient =
                spec.providerBaseUrl?.let { NetworkModule.providerOkHttp(appContext, it) } ?: client
            docClient.newCall(request).execute().use { response ->
                if (response.code == 304) {
                    db.sourceStateDao().upsert(
                        (old ?: EpgSourceStateEntity(spec.documentId, spec.sourceId)).copy(
                            lastAttemptAt = attemptAt,
                            lastError = null
                        )
                    )
                    return DocumentResult.UNCHANGED
                }
                // error throws IllegalStateException, which the catch below turns into a recorded
                // failure with the message "HTTP <code>".
                if (!response.isSuccessful) error("HTTP ${response.code}")
                // The body is wrapped in a buffered stream, then checked for a gzip header, so
                // both .xml and .xml.gz URLs parse through the same path.
                val parsed = (response.body ?: error("Empty response")).byteStream().buffered().use { raw ->
                    openPossiblyGzipped(raw).use { stream ->
                        XmlTvParser.parse(stream, spec.sourceId, spec.documentId)
                    }
                }
                // An empty parse is treated as a failure, so the document's existing rows stay in
                // place and are not replaced with nothing.
                if (parsed.channels.isEmpty() && parsed.programs.isEmpty()) {
                    error("XMLTV contains no channels or programs")
                }
                val state = EpgSourceStateEntity(
                    documentId = spec.documentId,
                    sourceId = spec.sourceId,
                    lastAttemptAt = attemptAt,
                    lastSuccessAt = System.currentTimeMillis(),
                    lastError = null,
                    etag = response.header("ETag"),
                    lastModified = response.header("Last-Modified"),
                    channelCount = parsed.channels.size,
                    programCount = parsed.programs.size
                )
                replaceDocument(parsed, state)
                DocumentResult.UPDATED
            }
        } catch (coroutine: CancellationException) {
            throw coroutine
        } catch (throwable: Throwable) {
            markFailure(spec.sourceId, spec.documentId, old, attemptAt, throwable)
            DocumentResult.FAILED
        }
    }

    /**
     * Everything runs in one transaction, so a failure anywhere rolls back and the document's
     * previous channels, programs and state survive. Programs are cleared before channels, and
     * channels are inserted in batches of 750 and programs in batches of 1,000.
     */
    private suspend fun replaceDocument(parsed: ParsedEpgDocument, state: EpgSourceStateEntity) {
        db.withTransaction {
            db.programDao().clearDocument(parsed.sourceId, parsed.documentId)
            db.channelDao().clearDocument(parsed.sourceId, parsed.documentId)
            parsed.channels.chunked(750).forEach { db.channelDao().upsertAll(it) }
            parsed.programs.chunked(1_000).forEach { db.programDao().upsertAll(it) }
            db.sourceStateDao().upsert(state)
        }
    }

    /**
     * The catalog counts as one document. Each distinct manually mapped channel then adds one
     * updated or one failed, so unchanged can only come from the catalog.
     */
    internal suspend fun refreshMojTv(force: Boolean): EpgRefreshReport {
        val catalog = refreshMojTvCatalog(force)
        var updated = if (catalog == DocumentResult.UPDATED) 1 else 0
        var unchanged = if (catalog == DocumentResult.UNCHANGED) 1 else 0
        var failed = if (catalog == DocumentResult.FAILED) 1 else 0

        val manualChannels = db.mappingDao().manualForSource(EpgSource.MOJTV.id)
        // Mappings with a blank channel id are dropped, and duplicates of the same id are fetched
        // only once. The mapped channel name takes priority over the provider's channel name.
        manualChannels.filter { !it.channelId.isNullOrBlank() }
            .distinctBy { it.channelId }
            .forEach { mapping ->
                val ok = refreshMojTvPrograms(
                    channelId = mapping.channelId.orEmpty(),
                    channelName = mapping.channelName ?: mapping.providerChannelName
                )
                if (ok) updated++ else failed++
            }
        return EpgRefreshReport(updated, unchanged, failed)
    }

    private suspend fun refreshMojTvCatalog(force: Boolean): DocumentResult {
        val spec = DocumentSpec(EpgSource.MOJTV.id, "mojtv:catalog", MOJTV_CATALOG_URL)
        val old = db.sourceStateDao().get(spec.documentId)
        // Unlike refreshDocument, blank validators are not filtered out here.
        val request = Request.Builder().url(spec.url).get().apply {
            if (!force) {
                old?.etag?.let { header("If-None-Match", it) }
                old?.lastModified?.let { header("If-Modified-Since", it) }
            }
        }.build()
        val attemptAt = System.currentTimeMillis()
        return try {
            client.newCall(request).execute().use { response ->
                if (response.code == 304) {
                    db.sourceStateDao().upsert(
                        (old ?: EpgSourceStateEntity(spec.documentId, spec.sourceId)).copy(
                            lastAttemptAt = attemptAt,
                            lastError = null
                        )
                    )
                    return@use DocumentResult.UNCHANGED
                }
                if (!response.isSuccessful) error("HTTP ${response.code}")
                // The catalog is an HTML page, not XMLTV. The whole body is read as a string and
                // scraped for channel links. A missing body becomes an empty string and then fails
                // on the empty-list check.
                val channels = parseMojTvCatalog(response.body?.string().orEmpty(), spec.documentId)
                if (channels.isEmpty()) error("MojTV channel list is empty")
                val parsed = ParsedEpgDocument(spec.sourceId, spec.documentId, channels, emptyList())
                val state = EpgSourceStateEntity(
                    documentId = spec.documentId,
                    sourceId = spec.sourceId,
                    lastAttemptAt = attemptAt,
                    lastSuccessAt = System.currentTimeMillis(),
                    etag = response.header("ETag"),
                    lastModified = response.header("Last-Modified"),
                    channelCount = channels.size
                )
                replaceDocument(parsed, state)
                DocumentResult.UPDATED
            }
        } catch (coroutine: CancellationException) {
            throw coroutine
        } catch (throwable: Throwable) {
            markFailure(spec.sourceId, spec.documentId, old, attemptAt, throwable)
            DocumentResult.FAILED
        }
    }

    private fun parseMojTvCatalog(html: String, documentId: String): List<EpgChannelEntity> {
        // (?is) makes the match case-insensitive and lets . cross newlines. Group 1 is the numeric
        // kanal_id in the href; group 2 is the link's inner HTML, up to the first closing </a>.
        return MOJTV_LINK.findAll(html).mapNotNull { match ->
            val id = match.groupValues.getOrNull(1)?.trim().orEmpty()
            // Nested tags become spaces, then entities are decoded, the channel id is removed if
            // it is repeated at the start, and whitespace is collapsed. For example, inner HTML
            // "42 <b>News &amp; Sport</b>" with id 42 gives "News & Sport".
            val rawName = match.groupValues.getOrNull(2).orEmpty()
                .replace(Regex("<[^>]+>"), " ")
                .let {
                    (if (Build.VERSION.SDK_INT >= 24) Html.fromHtml(it, 0) else Html.fromHtml(it)).toString()
                }
                .replace(Regex("^\\s*${Regex.escape(id)}\\s*"), "")
                .trim()
                .replace(Regex("\\s+"), " ")
            // Links with no id, an empty label or a label over 120 characters are skipped.
            if (id.isBlank() || rawName.isBlank() || rawName.length > 120) return@mapNotNull null
            EpgChannelEntity(
                sourceId = EpgSource.MOJTV.id,
                documentId = documentId,
                channelId = id,
                displayName = rawName,
                normalizedName = EpgMatcher.normalize(rawName)
            )
        }.associateBy { it.channelId }.values.toList()
    }

    /**
     * Fetches today and the next two days one at a time. Each day is parsed as its own XMLTV
     * response, and the expected channel id and name are passed to the parser. A day that fails is
     * skipped without recording anything, and the result is stored only if at least one program
     * arrived.
     */
    private suspend fun refreshMojTvPrograms(channelId: String, channelName: String?): Boolean {
        if (channelId.isBlank()) return false
        val documentId = "mojtv:channel:$channelId"
        val attemptAt = System.currentTimeMillis()
        val channels = mutableListOf<EpgChannelEntity>()
        val programs = mutableListOf<EpgProgramEntity>()
        var fetched = 0
        // Day and month are unpadded, the year has four digits, and each part is followed by a
        // dot. The date comes from LocalDate.now() in the device's default time zone.
        val dateFormat = DateTimeFormatter.ofPattern("d.M.yyyy.", Locale.ROOT)
        for (offset in 0..2) {
            val date = LocalDate.now().plusDays(offset.toLong()).format(dateFormat)
            val url = MOJTV_SERVICE_URL.toHttpUrl().newBuilder()
                .addQueryParameter("kanal_id", channelId)
                .addQueryParameter("date", date)
                .build()
            val request = Request.Builder().url(url).get().build()
            try {
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) error("HTTP ${response.code}")
                    // Unlike refreshDocument, these responses are not checked for gzip.
                    val parsed = (response.body ?: error("Empty response")).byteStream().buffered().use { stream ->
                        XmlTvParser.parse(stream, EpgSource.MOJTV.id, documentId, channelId, channelName)
                    }
                    channels += parsed.channels
                    programs += parsed.programs
                    fetched++
                }
            } catch (coroutine: CancellationException) {
                throw coroutine
            } catch (_: Throwable) {
                // A failed day is skipped; the days that loaded are still kept.
            }
        }
        // When nothing loaded, the existing state is read again so markFailure keeps its old
        // success data, and the channel's previous programs are left untouched.
        if (fetched == 0 || programs.isEmpty()) {
            markFailure(
                EpgSource.MOJTV.id,
                documentId,
                db.sourceStateDao().get(documentId),
                attemptAt,
                IllegalStateException("No current MojTV programs")
            )
            return false
        }
        val parsed = ParsedEpgDocument(
            EpgSource.MOJTV.id,
            documentId,
            channels.distinctBy { it.channelId },
            programs.distinctBy { it.channelId to it.startMs }
        )
        // No ETag or Last-Modified is stored, because these per-day requests are never
        // conditional.
        val state = EpgSourceStateEntity(
            documentId = documentId,
            sourceId = EpgSource.MOJTV.id,
            lastAttemptAt = attemptAt,
            lastSuccessAt = System.currentTimeMillis(),
            channelCount = parsed.channels.size,
            programCount = parsed.programs.size
        )
        replaceDocument(parsed, state)
        return true
    }

    /**
     * Keeps every earlier field, such as validators, lastSuccessAt and counts, so a failure does
     * not make a later request unconditional. The message is cut to 180 characters; if there is no
     * message, the exception's simple class name is stored instead.
     */
    private suspend fun markFailure(
        sourceId: String,
        documentId: String,
        old: EpgSourceStateEntity?,
        attemptAt: Long,
        error: Throwable
    ) {
        db.sourceStateDao().upsert(
            (old ?: EpgSourceStateEntity(documentId, sourceId)).copy(
                lastAttemptAt = attemptAt,
                lastError = error.message?.take(180) ?: error.javaClass.simpleName
            )
        )
    }

    /**
     * Reads up to two bytes and pushes them back in reverse order, so the returned stream starts
     * at the same byte as before. 0x1f 0x8b is the gzip signature. A stream with fewer than two
     * bytes is returned uncompressed, because a -1 read is never pushed back.
     */
    private fun openPossiblyGzipped(input: InputStream): InputStream {
        val pushback = PushbackInputStream(input, 2)
        val first = pushback.read()
        val second = pushback.read()
        if (second >= 0) pushback.unread(second)
        if (first >= 0) pushback.unread(first)
        return if (first == 0x1f && second == 0x8b) GZIPInputStream(pushback) else pushback
    }

    private enum class DocumentResult { UPDATED, UNCHANGED, FAILED }

    /**
     * providerBaseUrl is set only for provider documents, and it selects the provider-specific
     * HTTP client in refreshDocument.
     */
    internal data class DocumentSpec(
        val sourceId: String,
        val documentId: String,
        val url: String,
        val providerBaseUrl: String? = null
    )
}
