/*
 * Normalizes subtitle language codes, strips provider names and status labels from titles, builds
 * the ordered type/year search attempts, and ranks found candidates. normalizeLanguage is the
 * shared step: normalizeLanguages and rank both pass codes through it, so aliases and user input
 * compare in one form. The object holds no mutable state, so its functions may be called in any
 * order.
 */
package com.example.tviptv.subtitles

import kotlin.text.Regex

object SubtitleSearchPolicy {
    /**
     * Keys are lowercase three-letter codes, matched after normalizeLanguage trims and lowercases,
     * so "ENG" becomes "en"; codes not listed pass through unchanged.
     */
    private val aliases = mapOf(
        "eng" to "en",
        "hrv" to "hr",
        "scr" to "hr",
        "srp" to "sr",
        "scc" to "sr",
        "bos" to "bs",
        "slv" to "sl",
        "mkd" to "mk",
        "mac" to "mk",
        "ger" to "de",
        "deu" to "de",
        "fre" to "fr",
        "fra" to "fr",
        "spa" to "es",
        "ita" to "it",
        "por" to "pt",
        "dut" to "nl",
        "per" to "fa",
        "nld" to "nl",
        "pol" to "pl",
        "cze" to "cs",
        "ces" to "cs",
        "slo" to "sk",
        "slk" to "sk",
        "hun" to "hu",
        "rum" to "ro",
        "ron" to "ro",
        "bul" to "bg",
        "rus" to "ru",
        "ukr" to "uk",
        "tur" to "tr",
        "alb" to "sq",
    )

    /**
     * Case-insensitive and word-bounded; spaces, underscores or hyphens may sit inside multiword
     * names, and an optional domain suffix is removed with the name.
     */
    private val SOURCE_NAME_PATTERN = Regex(
        "(?i)\\b(?:open[\\s_-]*subtitles?(?:\\.(?:com|org))?|titlovi(?:\\.com)?|delta[\\s_-]*vps|vps)\\b",
    )
    private val NON_CONTENT_LABELS = setOf("cached", "cache", "manual", "remote", "online", "")

    fun normalizeLanguage(value: String): String {
        // Underscores become hyphens, so "pt_BR" yields "pt-br", which is not an alias key and is
        // returned as is.
        val normalized = value.trim().lowercase().replace('_', '-')
        return aliases[normalized] ?: normalized
    }

    fun normalizeLanguages(input: String): List<String> =
        input.split(Regex("[,;|/\\s]+")).map(::normalizeLanguage).filter(String::isNotBlank).distinct()

    fun removeSourceNames(value: String): String = value
        .replace(SOURCE_NAME_PATTERN, " ")
        .replace(Regex("[\\[\\](){}\\s]+"), " ")
        .trim(' ', '-', '_', '.', ':', '|')

    /**
     * Keeps the last segment, split on '|' or '•', that is non-blank after source names are
     * stripped and is not a status label; "Cached | Movie" gives "Movie", and an empty string
     * comes back when no segment remains.
     */
    fun sanitizeDisplayTitle(value: String): String = value
        .split('|', '•')
        .map(::removeSourceNames)
        .filter { it.isNotBlank() && it.lowercase() !in NON_CONTENT_LABELS }
        .lastOrNull()
        .orEmpty()

    /** Builds the search attempts: the known type and year first, then the related type and a search without year. */
    fun attempts(type: String?, year: Int?): List<SubtitleSearchAttempt> {
        val normalizedType = type?.trim()?.lowercase()
        val primaryType = when (normalizedType) {
            "episode" -> "episode"
            "series" -> "series"
            else -> "movie"
        }
        val types = if (normalizedType in setOf("episode", "series")) {
            listOf(primaryType, if (primaryType == "episode") "series" else "episode")
        } else {
            listOf(primaryType)
        }
        // A known year yields that year and then null; with type "episode" and year 2020 the
        // result is episode/2020, episode/null, series/2020, series/null.
        val years = if (year == null) listOf<Int?>(null) else listOf(year, null)
        return types.flatMap { searchType -> years.map { searchYear -> SubtitleSearchAttempt(searchType, searchYear) } }.distinct()
    }

    fun rank(
        candidates: List<SubtitleCandidate>,
        preferredLanguages: List<String>,
    ): List<SubtitleCandidate> {
        val preferred = preferredLanguages.map(::normalizeLanguage)
        // distinctBy keeps the first candidate for each key: the cloud id, else the download URL,
        // else language, title and file id combined.
        val unique = candidates.distinctBy {
            it.cloudId?.trim()?.takeIf(String::isNotBlank)
                ?: it.downloadUrl?.trim()?.takeIf(String::isNotBlank)
                ?: "${normalizeLanguage(it.language)}|${it.title}|${it.fileId}"
        }
        // Sorts by position in the preferred list, with unlisted languages last via Int.MAX_VALUE,
        // then cached before uncached, then title ignoring case; with preferred "hr,en", an "eng"
        // candidate gets position 1.
        return unique.sortedWith(
            compareBy<SubtitleCandidate> { candidate ->
                preferred.indexOf(normalizeLanguage(candidate.language)).let { if (it < 0) Int.MAX_VALUE else it }
            }.thenByDescending { it.cached }.thenBy { it.title.lowercase() },
        )
    }
}
