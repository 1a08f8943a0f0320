/*
 * Streams an XMLTV document through a pull parser and turns it into channel and programme entities
 * tagged with the caller's source and document ids. parse handles events in a single pass.
 * START_TAG handlers fill local variables for the channel or programme that is open, and END_TAG
 * handlers turn those values into an entity and clear them. Programmes are kept only if they
 * overlap a window from 18 hours before to 10 days after nowMs. parseTimestamp converts XMLTV time
 * strings to epoch milliseconds for that window check.
 */
package com.example.tviptv.epg

import android.util.Xml
import java.io.InputStream
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.xmlpull.v1.XmlPullParser

object XmlTvParser {
    /**
     * Expects exactly 14 digits, which is why parseTimestamp pads shorter digit runs before using
     * it.
     */
    private val localFormatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss", Locale.ROOT)

    fun parse(
        input: InputStream,
        sourceId: String,
        documentId: String,
        forcedChannelId: String? = null,
        forcedChannelName: String? = null,
        nowMs: Long = System.currentTimeMillis()
    ): ParsedEpgDocument {
        val parser = Xml.newPullParser()
        // Namespaces stay unprocessed, so prefixed tags keep their prefix in parser.name; the
        // substringAfter(':') below lets "tv:channel" and "channel" reach the same branch.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(input, "UTF-8")

        val channels = mutableListOf<EpgChannelEntity>()
        val programs = mutableListOf<EpgProgramEntity>()
        // 18 h is 64,800,000 ms and 10 days is 864,000,000 ms; together they bound which
        // programmes are kept.
        val pastMs = nowMs - 18L * 60L * 60L * 1000L
        val futureMs = nowMs + 10L * 24L * 60L * 60L * 1000L

        var currentChannelId: String? = null
        var currentChannelName: String? = null
        var currentChannelIcon: String? = null
        var currentProgramChannelId: String? = null
        var currentStart: Long? = null
        var currentStop: Long? = null
        var currentTitle: String? = null
        var currentDescription: String? = null

        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            // Events such as TEXT have no name, so they map to an empty string and match no
            // branch.
            val name = parser.name?.substringAfter(':').orEmpty()
            when (event) {
                XmlPullParser.START_TAG -> {
                    when (name) {
                        "channel" -> {
                            currentChannelId = parser.getAttributeValue(null, "id")?.trim()
                            currentChannelName = null
                            currentChannelIcon = null
                        }

                        "display-name" -> {
                            // Only the first non-blank display-name is kept. nextText reads up to
                            // the closing tag, so the following next() moves past it.
                            if (currentChannelId != null && currentChannelName.isNullOrBlank()) {
                                currentChannelName = runCatching { parser.nextText().trim() }.getOrNull()
                            }
                        }

                        "icon" -> {
                            if (currentChannelId != null) {
                                currentChannelIcon =
                                    parser.getAttributeValue(null, "src")?.trim()?.takeIf { it.isNotBlank() }
                            }
                        }

                        "programme" -> {
                            currentProgramChannelId = parser.getAttributeValue(null, "channel")?.trim()
                            currentStart = parseTimestamp(parser.getAttributeValue(null, "start"))
                            currentStop = parseTimestamp(parser.getAttributeValue(null, "stop"))
                            currentTitle = null
                            currentDescription = null
                        }

                        "title" -> {
                            // With a forced channel id, titles are captured even when the
                            // programme has no channel attribute.
                            if ((forcedChannelId ?: currentProgramChannelId) != null && currentTitle.isNullOrBlank()) {
                                currentTitle = runCatching { parser.nextText().trim() }.getOrNull()
                            }
                        }

                        "desc" -> {
                            if ((forcedChannelId ?: currentProgramChannelId) != null && currentDescription.isNullOrBlank()) {
                                currentDescription = runCatching { parser.nextText().trim() }.getOrNull()
                            }
                        }
                    }
                }

                XmlPullParser.END_TAG -> {
                    when (name) {
                        "channel" -> {
                            // A forced channel id/name overrides whatever the document declares
                            val id = forcedChannelId ?: currentChannelId
                            // Falls back to the id itself when the channel has no display-name.
                            val channelName = forcedChannelName ?: currentChannelName ?: id
                            if (!id.isNullOrBlank() && !channelName.isNullOrBlank()) {
                                channels += EpgChannelEntity(
                                    sourceId = sourceId,
                                    documentId = documentId,
                                    channelId = id,
                                    displayName = channelName,
                                    normalizedName = EpgMatcher.normalize(channelName),
                                    iconUrl = currentChannelIcon
                                )
                            }
                            // Clearing here makes display-name and icon tags outside a channel
                            // element ignored.
                            currentChannelId = null
                            currentChannelName = null
                            currentChannelIcon = null
                        }

                        "programme" -> {
                            val channelId = forcedChannelId ?: currentProgramChannelId
                            val start = currentStart
                            val stop = currentStop
                            // Keeps programmes that overlap the window. For example, one that
                            // ended 17 hours before nowMs passes stop >= pastMs, but one that
                            // ended 19 hours before is dropped. A zero-length or reversed slot is
                            // dropped as well.
                            if (
                                !channelId.isNullOrBlank() &&
                                start != null &&
                                stop != null &&
                                stop > start &&
                                stop >= pastMs &&
                                start <= futureMs
                            ) {
                                // Programmes without a non-blank title are discarded even when
                                // their times are valid.
                                val title = currentTitle?.takeIf { it.isNotBlank() }
                                if (title != null) {
                                    programs += EpgProgramEntity(
                                        sourceId = sourceId,
                                        documentId = documentId,
                                        channelId = channelId,
                                        startMs = start,
                                        endMs = stop,
                                        title = title,
                                        description = currentDescription?.takeIf { it.isNotBlank() }
                                    )
                                }
                            }
                            currentProgramChannelId = null
                            currentStart = null
                            currentStop = null
                            currentTitle = null
                            currentDescription = null
                        }
                    }
                }
            }
            event = parser.next()
        }

        // Adds the forced channel when no channel element produced an entity, for example a
        // document with programmes only. Its name comes from forcedChannelName or, if that is
        // blank, the id.
        if (forcedChannelId != null && channels.none { it.channelId == forcedChannelId }) {
            val fallbackName = forcedChannelName?.trim().orEmpty().ifBlank { forcedChannelId }
            channels += EpgChannelEntity(
                sourceId = sourceId,
                documentId = documentId,
                channelId = forcedChannelId,
                displayName = fallbackName,
                normalizedName = EpgMatcher.normalize(fallbackName)
            )
        }
        // distinctBy keeps the first occurrence. With a forced id, every channel element shares
        // one id, so only the first survives.
        val uniqueChannels = channels.distinctBy { it.sourceId to it.channelId }
        // Programmes with the same channel, start and title collapse to the first one, including
        // its description.
        val uniquePrograms = programs.distinctBy { Triple(it.channelId, it.startMs, it.title) }
        return ParsedEpgDocument(
            sourceId = sourceId,
            documentId = documentId,
            channels = uniqueChannels,
            programs = uniquePrograms
        )
    }

    /**
     * Returns null when the value has no 12 to 14 leading digits, when those digits are not a
     * valid date-time, or when the offset is malformed.
     */
    internal fun parseTimestamp(raw: String?): Long? {
        val value = raw?.trim().orEmpty()
        // The greedy match takes up to 14 digits. Twelve digits get "00" appended as seconds,
        // while thirteen get a single zero, so their last digit becomes the tens of seconds.
        val digits = Regex("^(\\d{12,14})").find(value)?.groupValues?.getOrNull(1) ?: return null
        val normalizedDigits = digits.padEnd(14, '0')
        val localDate = runCatching {
            LocalDateTime.parse(normalizedDigits, localFormatter)
        }.getOrNull() ?: return null
        // Takes the first sign followed by four digits. The leading digits contain no sign, so
        // this finds the zone offset, and "+0130" becomes "+01:30" below.
        val offsetText = Regex("([+-]\\d{4})").find(value)?.groupValues?.getOrNull(1)
        return if (offsetText != null) {
            val offset = runCatching {
                ZoneOffset.of(offsetText.substring(0, 3) + ":" + offsetText.substring(3))
            }.getOrNull() ?: return null
            OffsetDateTime.of(localDate, offset).toInstant().toEpochMilli()
        } else {
            // Without an offset, the digits are read in the device's default zone, so the result
            // depends on device settings.
            localDate.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        }
    }
}
