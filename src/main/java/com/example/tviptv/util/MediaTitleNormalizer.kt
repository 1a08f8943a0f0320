/*
 * Parses raw media titles, such as channel or file names, into a clean title, a year, a season and
 * episode, an episode title and a display string. `parse` first reads the season, episode and year
 * markers from the whole input. It then splits the text into segments on pipes, bullets and spaced
 * dashes, and strips each segment of provider, language and quality noise. It scores the remaining
 * segments to pick one title. The regexes and token sets are shared by every step, and most of the
 * other helpers run their input through `cleanup` again, so they accept loosely formatted text.
 */
package com.example.tviptv.util

import java.util.Calendar
import java.util.Locale

object MediaTitleNormalizer {
    /**
     * Matches a standalone four-digit 19xx or 20xx; `validYear` narrows it further.
     */
    private val yearRe = Regex("""\b((?:19|20)\d{2})\b""")
    private val sxeRe = Regex("""(?i)\bS(\d{1,2})\s*E(\d{1,3})\b""")
    private val xRe = Regex("""(?i)\b(\d{1,2})x(\d{1,3})\b""")
    private val seasonEpisodeWordsRe = Regex("""(?i)\bSeason\s+(\d{1,2})\s+Episode\s+(\d{1,3})\b""")

    private val dashSeparatorRe = Regex("""\s+-+\s+""")

    private val whitespaceRe = Regex("""\s+""")

    private val nonAlphaNumericRe = Regex("""[^\p{L}\p{N}]+""")

    private val lowerToUpperBoundaryRe = Regex("""(?<=\p{Ll})(?=\p{Lu})""")

    private val acronymBoundaryRe = Regex("""(?<=\p{Lu})(?=\p{Lu}\p{Ll})""")

    private val emptyParenthesesRe = Regex("""\(\s*\)|\[\s*]""")

    /**
     * Drops runs of |, *, ~ and _ anywhere, but drops other punctuation only when it stands alone
     * after a space, so "Mr. Smith" keeps its dot.
     */
    private val punctuationRe = Regex("""[|*~_]+|(?<=\s)[,;:.!?]+(?=\s|$)""")

    /**
     * Collapses chains such as "- -" or "--" into a single " - ".
     */
    private val repeatedDashRe = Regex("""\s*-(?:\s*-)+\s*""")

    private val bracketRe = Regex("""[\[\]{}]""")

    private val episodeWordRe = Regex("""(?i)\b(?:EPI?SODE|SEASON)\b""")

    /**
     * The backreference finds a phrase of two or more words that is repeated right after itself.
     */
    private val doubledPhraseRe = Regex("""(?i)\b(\S+(?:\s+\S+)+)\s+\1\b""")

    /**
     * Matches a leading code of two to four uppercase letters or digits, optionally joined to a
     * second code, then a colon, as in "DE-AT: Show".
     */
    private val providerPrefixRe = Regex("""^\s*[A-Z0-9]{2,4}(?:[-+][A-Z0-9]{2,4})?\s*:\s*""")

    private val providerTokenWords = setOf(
        "NF",
        "NETFLIX",
        "AMZN",
        "AMAZON",
        "PRIME",
        "DSNP",
        "DISNEY",
        "DISNEY+",
        "HULU",
        "HMAX",
        "MAX",
        "PMTP",
        "ATVP",
        "APPLE",
        "APPLETV",
        "PARAMOUNT",
        "PCOK",
        "PEACOCK",
        "SKYSHOWTIME",
        "NOW",
        "STAN",
        "CRAVE",
        "HBO",
        "SKY",
        "RTL",
        "CANAL",
        "BBC",
        "VIP",
        "ITV",
        "HC",
        "MULTI",
        "TRUEFRENCH",
        "DUBBED",
        "SUBBED",
        "SUB",
        "SUBS",
        "CC",
        "PROPER",
        "REMUX",
        "REPACK",
        "EXTENDED",
        "UNRATED",
        "HDTV",
        "WEB",
        "WEBRIP",
        "WEB-DL",
        "BLURAY",
        "BRRIP",
        "BDRIP",
        "DVDRIP",
        "HDRIP",
        "DDP",
        "DDP5",
        "DD5",
        "AC3",
        "AAC",
        "DTS",
        "HEVC",
        "H264",
        "X264",
        "X265",
        "H265",
        "10BIT",
        "HDR",
        "HDR10",
        "ATMOS"
    )

    private val languageTokenWords = setOf(
        "EN", "ENG", "DE", "GER", "DEU",
        "FR", "FRE", "FRA", "ESP", "SPA", "ITA", "PT", "POR", "PTBR", "NL", "DUT", "PL", "POL", "RU",
        "RUS", "TR", "TUR", "ARA", "HR", "HRV", "SRB", "SRP", "BIH", "BOS", "SLO", "SLV", "MK", "MKD",
        "HUN", "RO", "RUM", "CZ", "CZE", "SK", "SVK", "BG", "BUL", "GRE", "UKR", "SWE", "NOR",
        "DAN", "FIN", "ALB", "EXYU", "EX-YU", "LAT", "CRO", "SRPSKI", "HRVATSKI", "LATINO", "DL", "VOSE", "DUAL", "KOR"
    )

    /**
     * Case-insensitive resolution, codec, source and audio tags, as whole words.
     */
    private val qualityRe = Regex("""(?i)\b(?:2160p|1080p|720p|576p|480p|4K|UHD|FHD|HDR(?:10)?|HD|x26[45]|H\.?26[45]|HEVC|WEB-?DL|WEB-?Rip|Blu-?Ray|BRRip|BDRip|HDRip|DVDRip|DDP?\d(?:[ .]\d)?|AAC|AC3|DTS|REMUX)\b""")

    fun parse(raw: String): ParsedMediaTitle {
        val value = raw.trim()
        // A blank input keeps the raw text and yields an empty title, with no markers.
        if (value.isBlank()) return ParsedMediaTitle(raw, "")

        val seasonEpisodeWords = seasonEpisodeWordsRe.find(value)
        // The SxxEyy form wins over NxM, and the spelled-out "Season N Episode M" is used only
        // when neither matches; "Show 1x05" gives season 1, episode 5.
        val sxe = sxeRe.find(value) ?: xRe.find(value)
        val season = sxe?.groupValues?.getOrNull(1)?.toIntOrNull()
            ?: seasonEpisodeWords?.groupValues?.getOrNull(1)?.toIntOrNull()
        val episode = sxe?.groupValues?.getOrNull(2)?.toIntOrNull()
            ?: seasonEpisodeWords?.groupValues?.getOrNull(2)?.toIntOrNull()

        // Only the first year-like match is tried; if it falls outside 1900 to next year, year
        // stays null rather than trying later matches.
        val year = yearRe.find(value)?.groupValues?.getOrNull(1)?.toIntOrNull()?.takeIf(::validYear)
        // Bullets become pipe separators and long dashes become hyphens, so that `dashSeparatorRe`
        // can split on them. Only spaced dashes split, so "Spider-Man" stays whole.
        val segments = value
            .replace('•', '|')
            .replace('—', '-')
            .replace('–', '-')
            .replace('_', ' ')
            .replace('.', ' ')
            .split('|')
            .map { it.trim() }
            .flatMap { it.split(dashSeparatorRe).map { part -> part.trim() }.filter { part -> part.isNotBlank() } }

        val stripped = segments
            .map { stripNoise(it) }
            .filter { it.isNotBlank() }

        val usefulStripped = stripped.filterNot { isNoiseOnlySegment(it) }

        // Any year equal to the detected one is removed, so it can be re-added once by
        // `displayTitle`.
        val picked = collapseRepeatedPhrase(
            cleanup(removeKnownYear(pickBestTitle(usefulStripped, value, year), year))
        )
        // If picking leaves nothing, the whole input is stripped instead; a result that is pure
        // noise becomes an empty title.
        val cleanTitle = (picked.takeIf { it.isNotBlank() }
            ?: cleanup(removeKnownYear(stripNoise(value), year))).takeIf { !isNoiseOnlySegment(it) }
            ?: ""
        val episodeTitle = if (season != null && episode != null) {
            // Scans the segments from the last one back. For "Some Show - S01E02 - Pilot",
            // "S01E02" strips to blank and is gone, so "Pilot" is the first segment that differs
            // from the title and is not a marker.
            stripped.asReversed().firstOrNull { candidate ->
                candidate.isNotBlank() &&
                    candidate.lowercase(Locale.ROOT) != cleanTitle.lowercase(Locale.ROOT) &&
                    !isNoiseOnlySegment(candidate) &&
                    !sxeRe.containsMatchIn(candidate) &&
                    !xRe.containsMatchIn(candidate) &&
                    !seasonEpisodeWordsRe.containsMatchIn(candidate) &&
                    !yearRe.matches(candidate)
            }
        } else {
            null
        }

        return ParsedMediaTitle(
            raw = raw,
            cleanTitle = cleanTitle,
            year = year,
            season = season,
            episode = episode,
            episodeTitle = episodeTitle,
            isSeries = season != null && episode != null,
            displayTitle = displayTitle(cleanTitle, year, season, episode).ifBlank { cleanTitle }
        )
    }

    /**
     * ("Some Show", 2008, 1, 2) gives "Some Show (2008) S01E02". The year is skipped if the title
     * already contains it.
     */
    fun displayTitle(title: String, year: Int? = null, season: Int? = null, episode: Int? = null): String {
        val clean = cleanup(title)
        if (clean.isBlank()) return ""
        val display = StringBuilder(clean)
        if (year != null && !containsYear(clean, year)) display.append(" (").append(year).append(')')
        if (season != null && episode != null) display.append(" S%02dE%02d".format(season, episode))
        return display.toString().trim()
    }

    fun isBadDisplayTitle(value: String?): Boolean {
        val title = cleanup(value.orEmpty())
        if (title.isBlank()) return true
        if (isNoiseOnlySegment(title)) return true
        // Short all-caps text without digits is rejected: "ABC" is bad, while "A1" and "Abc" pass.
        if (title.length <= 3 && title.uppercase(Locale.ROOT) == title) return !title.any { it.isDigit() }
        return false
    }

    /**
     * Runs the full `parse`, so markers and noise are dropped before normalizing.
     */
    fun normalizedSearchKey(value: String): String =
        normalizedSearchKeyFromCleanTitle(parse(value).cleanTitle)

    /**
     * "Spider-Man: Home" becomes "spider man home"; letters and digits in any script are kept.
     */
    fun normalizedSearchKeyFromCleanTitle(value: String): String {
        val normalized = value.lowercase(Locale.ROOT)
            .replace(nonAlphaNumericRe, " ")
            .replace(whitespaceRe, " ")
            .trim()
        return normalized
    }

    /**
     * A candidate that occurs more than once, ignoring case, with a positive score beats the
     * best-scoring single candidate. When no candidate is usable, the stripped original is used,
     * or the unstripped original if stripping leaves only noise.
     */
    private fun pickBestTitle(candidates: List<String>, original: String, year: Int?): String {
        val usable = candidates
            .map { cleanup(removeKnownYear(it, year)) }
            .filter { it.isNotBlank() && !isNoiseOnlySegment(it) }
        if (usable.isEmpty()) {
            val fallback = cleanup(removeKnownYear(stripNoise(original), year))
            return if (isNoiseOnlySegment(fallback)) cleanup(removeKnownYear(original, year)) else fallback
        }
        val counts = usable.groupingBy { it.lowercase(Locale.ROOT) }.eachCount()
        return usable.distinct()
            .sortedWith(
                compareByDescending<String> { counts[it.lowercase(Locale.ROOT)] ?: 0 }
                    .thenByDescending { titleScore(it) }
            )
            .firstOrNull { (counts[it.lowercase(Locale.ROOT)] ?: 0) > 1 && titleScore(it) > 0 }
            ?: usable.distinct().maxByOrNull(::titleScore)
            ?: usable.first()
    }

    /**
     * Longer, multi-word, mixed-case text scores higher. "Some Show" scores 9+24+35+20 = 88, while
     * "ABC" scores 3+12-80 = -65.
     */
    private fun titleScore(value: String): Int {
        val clean = cleanup(value)
        if (clean.isBlank() || isNoiseOnlySegment(clean)) return -10_000
        val words = clean.split(whitespaceRe).filter { it.isNotBlank() }
        val hasDisplayCase = clean.any { it.isLowerCase() }
        var score = minOf(clean.length, 80) + words.size * 12
        if (words.size >= 2) score += 35
        if (hasDisplayCase) score += 20
        if (clean.any { it.isDigit() }) score += 4
        if (clean.uppercase(Locale.ROOT) == clean && clean.length <= 5) score -= 80
        if (clean.length <= 2) score -= 120
        if (clean.uppercase(Locale.ROOT) in providerTokenWords) score -= 200
        if (clean.uppercase(Locale.ROOT) in languageTokenWords) score -= 200
        return score
    }

    private fun containsYear(value: String, year: Int): Boolean =
        yearRe.findAll(value).any { it.groupValues.getOrNull(1)?.toIntOrNull() == year }

    private fun validYear(value: Int): Boolean {
        // Reads the system calendar, so the accepted range moves forward each year.
        val nextYear = Calendar.getInstance().get(Calendar.YEAR) + 1
        return value in 1900..nextYear
    }

    /**
     * Only the detected year is replaced; with year 2010, "Film 2010 2012" keeps 2012.
     */
    private fun removeKnownYear(value: String, year: Int?): String {
        if (year == null) return value
        return yearRe.replace(value) { match ->
            match.groupValues.getOrNull(1)?.toIntOrNull()?.takeIf { it == year }?.let { " " } ?: match.value
        }
    }

    /**
     * The provider prefix goes first because its regex is anchored to the start. The known markers
     * are removed before bracket removal and the token filter.
     */
    private fun stripNoise(value: String): String {
        return cleanup(
            value
                .replace(providerPrefixRe, " ")
                .replace(sxeRe, " ")
                .replace(xRe, " ")
                .replace(seasonEpisodeWordsRe, " ")
                .replace(qualityRe, " ")
                .replace(bracketRe, " ")
                .replace(episodeWordRe, " ")
                .removeUppercaseNoiseTokens()
        )
    }

    /**
     * A token is dropped only when it is written in uppercase, so "MAX" is removed but "Max" stays
     * as a title word.
     */
    private fun String.removeUppercaseNoiseTokens(): String {
        return split(whitespaceRe)
            .filterNot { token ->
                val clean = token.trim('(', ')', '[', ']', ',', ':', ';', '.')
                val upper = clean.uppercase(Locale.ROOT)
                clean.isNotBlank() && clean == upper && clean.any { it.isLetter() } &&
                    (upper in providerTokenWords || upper in languageTokenWords)
            }
            .joinToString(" ")
    }

    /**
     * The whole cleaned string must be a single token or marker; a title that merely contains one
     * is not noise.
     */
    private fun isNoiseOnlySegment(value: String): Boolean {
        val clean = cleanup(value)
        if (clean.isBlank()) return true
        val uppercase = clean.uppercase(Locale.ROOT)
        return uppercase in providerTokenWords ||
            uppercase in languageTokenWords ||
            yearRe.matches(clean) ||
            qualityRe.matches(clean) ||
            sxeRe.matches(clean) ||
            xRe.matches(clean) ||
            seasonEpisodeWordsRe.matches(clean)
    }

    /**
     * Tries the largest chunk first and compares the opening chunk with the chunk that follows;
     * "Dark Matter Dark Matter" returns "Dark Matter". Repeats that do not start at the beginning
     * fall through to the regex.
     */
    private fun collapseRepeatedPhrase(value: String): String {
        val words = value.split(whitespaceRe).filter { it.isNotBlank() }
        if (words.size < 4) return value
        for (chunkSize in words.size / 2 downTo 2) {
            val prefix = words.take(chunkSize).joinToString(" ")
            val suffix = words.drop(chunkSize).take(chunkSize).joinToString(" ")
            if (prefix.equals(suffix, ignoreCase = true)) return prefix
        }
        return value.replace(doubledPhraseRe) { it.groupValues[1] }.trim()
    }

    /**
     * Word boundaries come first: "TheOffice" becomes "The Office" and "HBOMax" becomes "HBO Max".
     * Punctuation is then removed and spaces are collapsed, and stray separators are trimmed from
     * both ends.
     */
    private fun cleanup(value: String): String {
        return value.replace(lowerToUpperBoundaryRe, " ")
            .replace(acronymBoundaryRe, " ")
            .replace(emptyParenthesesRe, " ")
            .replace(punctuationRe, " ")
            .replace(repeatedDashRe, " - ")
            .replace(whitespaceRe, " ")
            .trim(' ', '-', ':', ',', ';', '.', '/')
    }
}
