/*
 * Scores and ranks EPG channel names against a provider's channel name. Both names are first
 * reduced to a normalized token string, and then compared through a series of checks that give
 * fixed or computed scores.
 */
package com.example.tviptv.epg

import java.text.Normalizer
import java.util.Locale

object EpgMatcher {
    private val removableWords = setOf(
        "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", ""
    )

    /**
     * Decomposes accents and drops the combining marks, lowercases, and turns every run of
     * non-alphanumeric characters into one space. It then rewrites a few tokens and drops blanks
     * and listed words. For example, "Šport & TV" gives the tokens "sport" and "tv" before that
     * filter.
     */
    fun normalize(value: String): String {
        var result = Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace("\\p{Mn}+".toRegex(), "")
            .lowercase(Locale.ROOT)
            .replace('&', ' ')
            .replace("[^a-z0-9]+".toRegex(), " ")
            .split("\\s+".toRegex())
            .map { token ->
                when (token) {
                    "televizija" -> "tv"
                    "sportklub" -> "sport klub"
                    "" -> ""
                    else -> token
                }
            }
            .filter { it.isNotBlank() && it !in removableWords }
            .joinToString(" ")
        return result.trim()
    }

    /**
     * Checks are tried in order, and the first that applies decides the score. A blank name scores
     * 0.0 and an exact match 1.0. A match once spaces are removed scores 0.99, and containment
     * scores 0.90. Otherwise a token blend is used, capped at 0.98 so that it stays below those
     * cases.
     */
    fun score(providerName: String, candidateName: String): Double {
        val provider = normalize(providerName)
        val candidate = normalize(candidateName)
        if (provider.isBlank() || candidate.isBlank()) return 0.0
        if (provider == candidate) return 1.0
        val compactProvider = provider.replace(" ", "")
        val compactCandidate = candidate.replace(" ", "")
        if (compactProvider == compactCandidate) return 0.99
        // The 4-character minimum applies only to the provider side. A shorter candidate may still
        // match by being contained in the provider.
        if (compactProvider.length >= 4 && (compactCandidate.contains(compactProvider) || compactProvider.contains(compactCandidate))) {
            return 0.90
        }

        val providerTokens = provider.split(' ').filter(String::isNotBlank).toSet()
        val candidateTokens = candidate.split(' ').filter(String::isNotBlank).toSet()
        if (providerTokens.isEmpty() || candidateTokens.isEmpty()) return 0.0
        val overlap = providerTokens.intersect(candidateTokens).size.toDouble()
        val jaccard = overlap / providerTokens.union(candidateTokens).size.toDouble()
        val overlapRatio = overlap / maxOf(providerTokens.size, candidateTokens.size).toDouble()
        // Adds 0.08 when both names hold the same set of all-digit tokens, and subtracts 0.15
        // otherwise. For example, "sport 1" against "sport 2" gives jaccard 1/3 and overlapRatio
        // 1/2, so 0.2 + 0.2 - 0.15 = 0.25.
        val numericPenalty = if (providerTokens.filter { isNumber(it) }.toSet() == candidateTokens.filter { isNumber(it) }.toSet()) 0.08 else -0.15
        return (jaccard * 0.6 + overlapRatio * 0.4 + numericPenalty).coerceIn(0.0, 0.98)
    }

    /**
     * Every row is kept, even ones that score zero. Equal scores are ordered by their lowercased
     * display name.
     */
    fun rank(providerName: String, rows: List<EpgChannelEntity>): List<EpgChannelCandidate> {
        return rows.asSequence()
            .map { row ->
                EpgChannelCandidate(
                    sourceId = row.sourceId,
                    channelId = row.channelId,
                    displayName = row.displayName,
                    score = score(providerName, row.displayName)
                )
            }
            .sortedWith(compareByDescending<EpgChannelCandidate> { it.score }.thenBy { it.displayName.lowercase(Locale.ROOT) })
            .toList()
    }

    /**
     * An empty string counts as a number here because all() is true on no characters.
     */
    private fun isNumber(value: String): Boolean = value.all(Char::isDigit)
}
