/*
 * Turns a series' provider episode lists, keyed by season, into ordered display seasons. Each
 * episode gets a season and an episode number from the provider fields, the list's season key or
 * codes parsed from its title, and values out of range are discarded. Repeated stream ids are
 * dropped after the first, the rest are grouped by season and sorted. Groups run numbered seasons
 * first, then specials (season 0), then episodes with no season.
 */
package com.example.tviptv.ui.episodes

import com.example.tviptv.util.MediaTitleNormalizer
import com.example.tviptv.xtream.EpisodeItem

internal object EpisodeOrganizer {
    /**
     * Display titles for the groups; season builds the title from the season number.
     */
    data class Labels(
        val otherEpisodes: String = "Other episodes",
        val specials: String = "Specials",
        val season: (Int) -> String = { number -> "Season $number" },
    )

    fun organize(
        source: Map<String, List<EpisodeItem>>,
        labels: Labels = Labels(),
    ): List<SeasonGroup> {
        // Shared across every season list, so a stream id that appears in two lists is kept only
        // from the first in map iteration order.
        val seen = HashSet<Long>()
        return source
            .flatMap { (seasonKey, episodes) ->
                val groupSeason = parseSeasonKey(seasonKey)
                // The list's key gives a season fallback but never an episode number.
                episodes.map { resolve(it, groupSeason) }
            }
            // Keep the first episode per stream id; episodes without an id are always kept.
            .filter { episode -> episode.source.streamId?.let { seen.add(it) } ?: true }
            .groupBy { it.seasonNumber }
            .map { (number, episodes) ->
                val title = when (number) {
                    // Null means no source gave a season in 0..200.
                    null -> labels.otherEpisodes
                    0 -> labels.specials
                    else -> labels.season(number)
                }
                // Within a group, numbered episodes come before unnumbered ones, then by number,
                // then by lowercased title, with episodes lacking an id last.
                SeasonGroup(
                    key = if (number == null) "season:other" else "season:$number",
                    seasonNumber = number,
                    title = title,
                    episodes = episodes.sortedWith(compareBy(
                        { it.episodeNumber == null },
                        { it.episodeNumber ?: Int.MAX_VALUE },
                        { it.source.title.orEmpty().lowercase() },
                        { it.source.streamId ?: Long.MAX_VALUE },
                    )),
                )
            }
            .sortedWith(compareBy<SeasonGroup>(
                { group -> when (group.seasonNumber) { null -> 2; 0 -> 1; else -> 0 } },
                { it.seasonNumber ?: Int.MAX_VALUE },
            ))
    }

    /**
     * Precedence is season: provider field, then group key, then title; episode: provider field,
     * then title. For example, provider season 300 fails the range check, so a key of "Season 2"
     * gives season 2 tagged PROVIDER_SEASON_GROUP.
     */
    private fun resolve(episode: EpisodeItem, groupSeason: Int?): OrganizedEpisode {
        val title = MediaTitleNormalizer.parse(episode.title.orEmpty())
        val providerSeason = validSeason(episode.season)
        val titleSeason = validSeason(title.season)
        val providerEpisode = validEpisode(episode.episodeNum)
        val titleEpisode = validEpisode(title.episode)
        return OrganizedEpisode(
            source = episode,
            seasonNumber = providerSeason ?: groupSeason ?: titleSeason,
            episodeNumber = providerEpisode ?: titleEpisode,
            seasonSource = when {
                providerSeason != null -> EpisodeNumberSource.PROVIDER_FIELD
                groupSeason != null -> EpisodeNumberSource.PROVIDER_SEASON_GROUP
                titleSeason != null -> EpisodeNumberSource.TITLE_CODE
                else -> EpisodeNumberSource.MISSING
            },
            episodeSource = when {
                providerEpisode != null -> EpisodeNumberSource.PROVIDER_FIELD
                titleEpisode != null -> EpisodeNumberSource.TITLE_CODE
                else -> EpisodeNumberSource.MISSING
            },
        )
    }

    private fun parseSeasonKey(value: String): Int? {
        val text = value.trim()
        // Either word, in any case, maps to season 0.
        if (text.equals("specials", true) || text.equals("special", true)) return 0
        // "S02" gives 2, "Staffel 10" gives 10, "2a" fails the match, and "Season 300" matches but
        // is rejected by validSeason.
        val number = seasonKeyPattern.matchEntire(text)?.groupValues?.get(1)?.toIntOrNull()
        return validSeason(number)
    }

    /**
     * Season 0 is kept because it stands for specials; episodes start at 1.
     */
    private fun validSeason(value: Int?): Int? = value?.takeIf { it in 0..200 }
    private fun validEpisode(value: Int?): Int? = value?.takeIf { it in 1..2_000 }

    /**
     * The prefix word is optional, leading zeros are skipped, and at most three digits are read,
     * so "s007" gives 7.
     */
    private val seasonKeyPattern = Regex(
        pattern = """(?i)^(?:season|sezona|staffel|temporada|saison|stagione|s)?\s*0*(\d{1,3})$""",
    )
}
