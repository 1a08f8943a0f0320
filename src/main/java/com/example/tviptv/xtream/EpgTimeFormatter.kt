/*
 * Picks the programme airing now and the one after it from a list of EPG listings, and turns
 * listings into short text for rows, prefixed labels and dialogs. Every formatter first gets start
 * and end instants through adjustedStartMs and adjustedEndMs, which prefer numeric timestamps,
 * parse text otherwise and then apply the minute offset. Rendering goes through formatTime or
 * formatDialogTime; when no instant could be found, they pull an HH:mm out of the raw text
 * instead. Time-only strings and the "is it today" checks use the device's default time zone and
 * the current clock.
 */
package com.example.tviptv.xtream

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object EpgTimeFormatter {
    /**
     * Either side may be null, and so may both when nothing is running or upcoming.
     */
    data class NowNext(
        val now: EpgListing?,
        val next: EpgListing?
    )

    /**
     * time and description may be empty; title is never blank because it falls back to the
     * no-title label.
     */
    data class DialogParts(
        val time: String,
        val title: String,
        val description: String
    )

    /**
     * index is the listing's position in the input list; it breaks ties between equal starts. A
     * null endMs means the listing is treated as still running once it has started.
     */
    private data class TimedListing(val index: Int, val listing: EpgListing, val startMs: Long, val endMs: Long?)

    private const val MINUTE_MS = 60_000L
    private const val SECOND_MS = 1_000L

    /**
     * One formatter per thread, because a SimpleDateFormat keeps mutable state while it formats.
     */
    private val outputTime = ThreadLocal.withInitial {
        SimpleDateFormat("HH:mm", Locale.getDefault())
    }

    private val outputDayTime = ThreadLocal.withInitial {
        SimpleDateFormat("EEE dd.MM. HH:mm", Locale.getDefault())
    }

    /**
     * Tried in this order with strict parsing, and the first pattern that parses wins. Patterns
     * without a zone are read in the device's default zone.
     */
    private val inputPatterns = listOf(
        "yyyyMMddHHmmss Z",
        "yyyyMMddHHmmss",
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd HH:mm",
        "yyyy-MM-dd HH:mm:ss.SSS",
        "yyyy/MM/dd HH:mm:ss",
        "yyyy/MM/dd HH:mm",
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
        "yyyy-MM-dd'T'HH:mm:ssZ"
    )

    /**
     * Example: "Now: 20:15 News  •  Next: 21:00 Film". A side whose title is blank is left out,
     * and the result is empty if both sides are.
     */
    fun rowLine(
        list: List<EpgListing>,
        offsetMinutes: Int,
        nowLabel: String = "Now",
        nextLabel: String = "Next"
    ): String {
        val selection = selectNowNext(list, offsetMinutes)
        val nowLine = selection.now?.let { compactProgramLine(nowLabel, it, offsetMinutes) }.orEmpty()
        val nextLine = selection.next?.let { compactProgramLine(nextLabel, it, offsetMinutes) }.orEmpty()

        return when {
            nowLine.isNotBlank() && nextLine.isNotBlank() -> "$nowLine  •  $nextLine"
            nowLine.isNotBlank() -> nowLine
            nextLine.isNotBlank() -> nextLine
            else -> ""
        }
    }

    fun formatPrefixed(
        prefix: String,
        listing: EpgListing?,
        offsetMinutes: Int,
        includeEnd: Boolean = false,
        noTitleLabel: String = "(no title)",
        includeDateWhenNotToday: Boolean = false
    ): String {
        val body = listing?.let {
            if (includeEnd) {
                fullProgramLine(it, offsetMinutes, noTitleLabel)
            } else {
                startProgramLine(it, offsetMinutes, noTitleLabel, includeDateWhenNotToday)
            }
        }.orEmpty()

        // A null listing, or one whose body comes out blank, renders as "prefix: -".
        return if (body.isBlank()) "$prefix: -" else "$prefix: $body"
    }

    fun dialogLine(
        listing: EpgListing,
        offsetMinutes: Int,
        noTitleLabel: String = "(no title)"
    ): String {
        val parts = dialogParts(listing, offsetMinutes, noTitleLabel)
        // A blank time is dropped so the line never starts with a separator; the description goes
        // on its own second line.
        val line = listOf(parts.time, parts.title)
            .filter { it.isNotBlank() }
            .joinToString("  ")
        val description = parts.description
        return if (description.isBlank()) line else "$line\n$description"
    }

    fun dialogParts(
        listing: EpgListing,
        offsetMinutes: Int,
        noTitleLabel: String = "(no title)"
    ): DialogParts {
        val start = adjustedStartMs(listing, offsetMinutes)
        val end = adjustedEndMs(listing, offsetMinutes)
        // The date is shown only when the start is known and falls on a different local day than
        // now.
        val includeDate = start?.let { !sameLocalDay(it, System.currentTimeMillis()) } == true
        val startText = formatDialogTime(start, listing.start, includeDate)
        // The end text falls back to stop when end is null or blank, matching the order used in
        // adjustedEndMs.
        val endBase = listing.end?.takeIf { it.isNotBlank() } ?: listing.stop
        val endText = formatDialogTime(
            end,
            endBase,
            start != null && end?.let { !sameLocalDay(it, start) } == true
        )
        val time = listOf(startText, endText)
            .filter { it.isNotBlank() }
            .joinToString(" - ")
        val title = listing.title?.trim().orEmpty().ifBlank { noTitleLabel }
        val description = listing.description?.trim().orEmpty()
        return DialogParts(time = time, title = title, description = description)
    }

    fun selectNowNext(list: List<EpgListing>, offsetMinutes: Int): NowNext {
        if (list.isEmpty()) return NowNext(null, null)

        // Listings whose start cannot be determined are dropped before sorting.
        val timed = list.mapIndexedNotNull { index, listing ->
            val start = adjustedStartMs(listing, offsetMinutes) ?: return@mapIndexedNotNull null
            TimedListing(index, listing, start, adjustedEndMs(listing, offsetMinutes))
        }.sortedWith(compareBy<TimedListing> { it.startMs }.thenBy { it.index })

        // If no listing has a usable start, the first two entries are returned in list order,
        // unchecked against the clock.
        if (timed.isEmpty()) return NowNext(list.getOrNull(0), list.getOrNull(1))

        val nowMs = System.currentTimeMillis()
        // lastOrNull means that when listings overlap, the running one with the latest start wins.
        val current = timed.lastOrNull { item ->
            item.startMs <= nowMs && (item.endMs == null || item.endMs > nowMs)
        }
        // next must start strictly after current, so a listing sharing current's start is skipped.
        // Without a current, next is the first listing that starts in the future.
        val next = if (current != null) {
            timed.firstOrNull { it.startMs > current.startMs }
        } else {
            timed.firstOrNull { it.startMs > nowMs }
        }

        if (current == null && next == null) return NowNext(null, null)

        return NowNext(current?.listing, next?.listing)
    }

    private fun compactProgramLine(prefix: String, listing: EpgListing, offsetMinutes: Int): String {
        val title = listing.title?.trim().orEmpty()
        // A blank title yields an empty string, which makes rowLine omit this side entirely.
        if (title.isBlank()) return ""
        val start = adjustedStartMs(listing, offsetMinutes)
        val startText = formatTime(start, listing.start)
        return if (startText.isBlank()) "$prefix: $title" else "$prefix: $startText $title"
    }

    private fun startProgramLine(
        listing: EpgListing,
        offsetMinutes: Int,
        noTitleLabel: String,
        includeDateWhenNotToday: Boolean
    ): String {
        val title = listing.title?.trim().orEmpty().ifBlank { noTitleLabel }
        val start = adjustedStartMs(listing, offsetMinutes)
        // A date prefix appears only if the caller asks for it and the start is not today.
        val time = formatDialogTime(start, listing.start, includeDateWhenNotToday && start?.let { !sameLocalDay(it, System.currentTimeMillis()) } == true)
        return if (time.isBlank()) title else "$time  $title"
    }

    private fun fullProgramLine(
        listing: EpgListing,
        offsetMinutes: Int,
        noTitleLabel: String
    ): String {
        val title = listing.title?.trim().orEmpty().ifBlank { noTitleLabel }
        val start = adjustedStartMs(listing, offsetMinutes)
        val end = adjustedEndMs(listing, offsetMinutes)
        // Only listing.end serves as the text fallback for the end here; stop is not consulted for
        // the text.
        val range = listOf(
            formatTime(start, listing.start),
            formatTime(end, listing.end)
        ).filter { it.isNotBlank() }.joinToString(" - ")
        return if (range.isBlank()) title else "$range  $title"
    }

    fun startMs(listing: EpgListing, offsetMinutes: Int = 0): Long? =
        adjustedStartMs(listing, offsetMinutes)

    fun endMs(listing: EpgListing, offsetMinutes: Int = 0): Long? =
        adjustedEndMs(listing, offsetMinutes)

    private fun adjustedStartMs(listing: EpgListing, offsetMinutes: Int): Long? {
        // A startTimestamp of zero or less becomes null through toMillis, so the start text is
        // parsed instead.
        val base = listing.startTimestamp?.toMillis() ?: parseDateMs(listing.start)
        return plusOffset(base, offsetMinutes)
    }

    private fun adjustedEndMs(listing: EpgListing, offsetMinutes: Int): Long? {
        // Order of sources: stopTimestamp, then the end text, then the stop text.
        val base = listing.stopTimestamp?.toMillis()
            ?: parseDateMs(listing.end)
            ?: parseDateMs(listing.stop)
        return plusOffset(base, offsetMinutes)
    }

    /**
     * Example: an offset of 90 adds 5,400,000 ms; a negative offset moves times earlier.
     */
    private fun plusOffset(ms: Long?, offsetMinutes: Int): Long? =
        ms?.plus(offsetMinutes.toLong() * MINUTE_MS)

    // Values up to 10^10 are treated as epoch seconds, larger ones as epoch milliseconds.
    private fun Long.toMillis(): Long? =
        if (this <= 0L) null else if (this <= 10_000_000_000L) this * SECOND_MS else this

    /**
     * Fallback example: the text "start 20:15" yields "20:15". Without any such match the result
     * is empty.
     */
    private fun formatTime(ms: Long?, fallback: String?): String {
        if (ms != null) return (outputTime.get() ?: SimpleDateFormat("HH:mm", Locale.getDefault())).format(Date(ms))
        val raw = fallback?.trim().orEmpty()
        if (raw.isBlank()) return ""
        val match = Regex("\\b([01]?\\d|2[0-3]):[0-5]\\d\\b").find(raw)
        return match?.value.orEmpty()
    }

    private fun formatDialogTime(ms: Long?, fallback: String?, includeDate: Boolean): String {
        if (ms != null && includeDate) {
            return (outputDayTime.get() ?: SimpleDateFormat("EEE dd.MM. HH:mm", Locale.getDefault())).format(Date(ms))
        }
        return formatTime(ms, fallback)
    }

    /**
     * Both instants are read in the default zone, so "same day" follows the device's calendar.
     */
    private fun sameLocalDay(firstMs: Long, secondMs: Long): Boolean {
        val first = Calendar.getInstance().apply { timeInMillis = firstMs }
        val second = Calendar.getInstance().apply { timeInMillis = secondMs }
        return first.get(Calendar.ERA) == second.get(Calendar.ERA) &&
            first.get(Calendar.YEAR) == second.get(Calendar.YEAR) &&
            first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR)
    }

    private fun parseDateMs(value: String?): Long? {
        val raw = value?.trim().orEmpty()
        if (raw.isBlank()) return null

        // Checked before the patterns so that bare "20:15" or "20:15:30" means today at that time;
        // any seconds are dropped.
        parseTimeOnlyToday(raw)?.let { return it }

        for (pattern in inputPatterns) {
            val parsed = runCatching {
                // Non-lenient parsing rejects out-of-range fields, and runCatching turns a parse
                // exception into null so the next pattern is tried. parse may stop before the end
                // of the text, so trailing characters after a matching prefix are ignored.
                SimpleDateFormat(pattern, Locale.US).apply { isLenient = false }.parse(normalizeTimezone(raw))
            }.getOrNull()
            if (parsed != null) return parsed.time
        }

        if (!raw.all { it.isDigit() }) return null
        // 9 to 11 digits are epoch seconds, 12 to 13 digits are epoch milliseconds.
        return raw.toLongOrNull()?.let { numeric ->
            when (raw.length) {
                in 9..11 -> numeric * SECOND_MS
                in 12..13 -> numeric
                else -> null
            }
        }
    }

    private fun parseTimeOnlyToday(raw: String): Long? {
        val match = Regex("^([01]?\\d|2[0-3]):([0-5]\\d)(?::[0-5]\\d)?$").find(raw) ?: return null
        val hour = match.groupValues[1].toIntOrNull() ?: return null
        val minute = match.groupValues[2].toIntOrNull() ?: return null
        // Only hour and minute are replaced, so the date stays today in the default zone.
        return Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
    }

    /**
     * Only a trailing "+hh:mm" or "-hh:mm" is rewritten, for example "+01:00" becomes "+0100".
     */
    private fun normalizeTimezone(raw: String): String =
        raw.replace(Regex("([+-]\\d{2}):(\\d{2})$"), "$1$2")
}
