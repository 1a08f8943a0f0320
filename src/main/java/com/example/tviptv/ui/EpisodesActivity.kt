/*
 * Shows one series as a list of seasons beside a list of that season's episodes, with a search
 * box, playback on click and favorite toggling on long click. Loading reads the stored credentials
 * once, fetches the series info and groups its episodes into SeasonGroup values. Four fields are
 * shared state: seasonGroups, selectedSeasonKey, query and episodeProgressByKey. Whenever one of
 * them changes, applyFilter rebuilds the whole episode list from them. Watched markers and resume
 * progress are read again on every rebuild, and the continue list is collected for the life of the
 * screen to keep progress current.
 */
package com.example.tviptv.ui

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.databinding.ActivityEpisodesBinding
import com.example.tviptv.library.ContentType
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.library.LibraryStore
import com.example.tviptv.localization.uiText
import com.example.tviptv.ui.episodes.EpisodeOrganizer
import com.example.tviptv.ui.episodes.OrganizedEpisode
import com.example.tviptv.ui.episodes.SeasonGroup
import com.example.tviptv.ui.screens.PosterPlaybackBadge
import com.example.tviptv.ui.screens.RowItem
import com.example.tviptv.ui.screens.SimpleRowAdapter
import com.example.tviptv.ui.util.DeltaToast
import com.example.tviptv.util.MediaTitleNormalizer
import com.example.tviptv.util.WatchStateStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class EpisodesActivity : ResponsiveTvActivity() {

    companion object {
        /**
         * The series id must be positive, or the screen closes at once. The raw title feeds the
         * header and the episode title cleanup. The poster URL is copied into every library item
         * and player intent made here.
         */
        const val EXTRA_SERIES_ID = "extra_series_id"
        const val EXTRA_SERIES_TITLE = "extra_series_title"
        const val EXTRA_POSTER_URL = "extra_poster_url"
        private const val TAG = "EpisodesActivity"
    }

    private lateinit var binding: ActivityEpisodesBinding
    /**
     * This is the season shown while the query is blank. It is null before loading and when no
     * seasons exist. If it matches no group, applyFilter falls back to the first group.
     */
    private var selectedSeasonKey: String? = null

    /**
     * Choosing a season also moves focus to its first episode, when it has one.
     */
    private val seasonAdapter = SimpleRowAdapter(
        onClick = { selectSeason(it, focusEpisodes = true) }
    )

    /**
     * Both handlers get an adapter position and resolve it through episodePayloadAt, so a stale
     * position does nothing.
     */
    private val episodeAdapter = SimpleRowAdapter(
        onClick = { onClickEpisode(it) },
        onLongClick = { onLongClickEpisode(it) }
    )

    /**
     * Empty until loadEpisodes succeeds. While empty, applyFilter and the onResume refresh do
     * nothing, so typing before the load has no visible effect.
     */
    private var seasonGroups: List<SeasonGroup> = emptyList()
    /**
     * Kept trimmed. Any non-blank value switches the episode list from the selected season to a
     * search across all seasons.
     */
    private var query: String = ""
    /**
     * Maps a continue-watching key of the form "SERIES_EPISODE:<streamId>" to a progress percent.
     * It is replaced only when the new map differs, so identical emissions don't rebuild rows.
     */
    private var episodeProgressByKey: Map<String, Int> = emptyMap()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEpisodesBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val rawSeriesTitle = intent.getStringExtra(EXTRA_SERIES_TITLE).orEmpty()
        val parsedSeriesTitle = MediaTitleNormalizer.parse(rawSeriesTitle)
        // A title that parses to a blank display title falls back to the generic series label.
        binding.tvHeader.text = parsedSeriesTitle.displayTitle.ifBlank { uiText(R.string.runtime_series_label) }

        binding.rvSeasons.layoutManager = LinearLayoutManager(this)
        binding.rvSeasons.adapter = seasonAdapter
        binding.rvSeasons.itemAnimator = null

        binding.rv.layoutManager = LinearLayoutManager(this)
        binding.rv.adapter = episodeAdapter
        binding.rv.itemAnimator = null

        // Every keystroke stores the trimmed text and rebuilds the visible episodes right away.
        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                query = s?.toString().orEmpty().trim()
                applyFilter()
            }

            override fun afterTextChanged(s: Editable?) = Unit
        })

        // -1 is the default for a missing extra, and zero or negative ids count as missing. The
        // activity finishes before any load starts or any flow is collected.
        val seriesId = intent.getLongExtra(EXTRA_SERIES_ID, -1L)
        if (seriesId <= 0L) {
            toast(uiText(R.string.runtime_series_information_is_missing_6ab6f273))
            finish()
            return
        }

        loadEpisodes(seriesId)

        // collectLatest restarts the handler on each new continue list. Rows are rebuilt only when
        // the derived progress map actually changed.
        lifecycleScope.launch {
            LibraryStore.continueFlow(this@EpisodesActivity).collectLatest { continueItems ->
                val newProgress = PosterPlaybackBadge.progressByKey(continueItems)
                if (episodeProgressByKey != newProgress) {
                    episodeProgressByKey = newProgress
                    applyFilter()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Watch state from WatchStateStore is not observed, so rebuilding here picks up anything
        // marked while this screen was hidden. Nothing runs before the first successful load.
        if (::binding.isInitialized && seasonGroups.isNotEmpty()) {
            // Refresh watched / continue badges.
            applyFilter()
        }
    }

    /**
     * The loading message stays visible until applyFilter hides it, or until an empty,
     * missing-credentials or error message replaces it.
     */
    private fun loadEpisodes(seriesId: Long) {
        binding.tvEmptyEpisodes.visibility = View.VISIBLE
        binding.tvEmptyEpisodes.text = uiText(R.string.runtime_loading_seasons_and_episodes_67ed1c56)

        lifecycleScope.launch {
            try {
                // first() takes the current credentials once. Later account changes don't reload
                // this screen.
                val creds = AppPrefs.credsFlow(this@EpisodesActivity).first()
                if (creds == null) {
                    binding.tvEmptyEpisodes.text = uiText(R.string.runtime_choose_a_provider_account_to_load_episodes_57dc88df)
                    binding.tvEmptyEpisodes.visibility = View.VISIBLE
                    return@launch
                }

                val repo = ServiceLocator.getCatalogRepository(this@EpisodesActivity, creds)

                val info = repo.seriesInfoCached(seriesId)

                val grouped = info.episodes.orEmpty()
                // The labels give localized names for groups the organizer builds. The season
                // lambda formats a season number into its title.
                seasonGroups = EpisodeOrganizer.organize(
                    source = grouped,
                    labels = EpisodeOrganizer.Labels(
                        otherEpisodes = uiText(R.string.runtime_other_episodes),
                        specials = uiText(R.string.runtime_specials),
                        season = { uiText(R.string.runtime_season_value, it) }
                    )
                )

                if (seasonGroups.isEmpty()) {
                    selectedSeasonKey = null
                    seasonAdapter.submit(emptyList())
                    episodeAdapter.submit(emptyList())
                    binding.tvSeasonTitle.text = uiText(R.string.runtime_no_seasons_available_308e6359)
                    binding.tvEpisodeCount.text = uiText(R.string.runtime_0_episodes_80ade64f)
                    binding.tvEmptyEpisodes.text = uiText(R.string.runtime_no_episodes_are_available_for_this_series_1ef25736)
                    binding.tvEmptyEpisodes.visibility = View.VISIBLE
                    return@launch
                }

                // The first group is preselected, and focus goes to the first season row rather
                // than to the episodes.
                selectedSeasonKey = seasonGroups.first().key
                submitSeasonRows()
                applyFilter()

                requestRowFocus(binding.rvSeasons, 0)
            } catch (ce: CancellationException) {
                throw ce
            } catch (t: Throwable) {
                Log.e(TAG, "Episodes load error", t)
                binding.tvEmptyEpisodes.text = uiText(R.string.runtime_episodes_could_not_be_loaded_please_try_2a4255a7)
                binding.tvEmptyEpisodes.visibility = View.VISIBLE
                toast(uiText(R.string.runtime_episodes_could_not_be_loaded_1e81143b))
            }
        }
    }

    /**
     * Rebuilds every season row so the selected flag follows selectedSeasonKey. Each subtitle
     * counts the whole season, whatever the current query.
     */
    private fun submitSeasonRows() {
        seasonAdapter.submit(
            seasonGroups.map { group ->
                RowItem(
                    title = group.title,
                    subtitle = episodeCountText(group.episodes.size),
                    payload = group,
                    selected = group.key == selectedSeasonKey
                )
            }
        )
    }

    /**
     * Clearing a non-blank search fires onTextChanged, which empties query and calls applyFilter
     * itself. So each branch rebuilds the episode list exactly once.
     */
    private fun selectSeason(position: Int, focusEpisodes: Boolean) {
        val selected = seasonAdapter.getOrNull(position)?.payload as? SeasonGroup ?: return
        selectedSeasonKey = selected.key
        submitSeasonRows()
        if (query.isNotBlank()) binding.etSearch.setText("") else applyFilter()
        if (focusEpisodes && selected.episodes.isNotEmpty()) {
            requestRowFocus(binding.rv, 0)
        }
    }

    /**
     * Example: the query "Pilot" becomes "pilot". Every episode of every season is matched against
     * its search text, the heading reads as search results, and an empty result quotes the
     * original "Pilot".
     */
    private fun applyFilter() {
        if (seasonGroups.isEmpty()) return

        val selectedSeason = seasonGroups.firstOrNull { it.key == selectedSeasonKey } ?: seasonGroups.first()
        val normalizedQuery = query.lowercase()
        val visibleEpisodes = if (normalizedQuery.isBlank()) {
            selectedSeason.episodes
        } else {
            seasonGroups
                .flatMap { it.episodes }
                .filter { episodeSearchText(it).contains(normalizedQuery) }
        }

        binding.tvSeasonTitle.text = if (normalizedQuery.isBlank()) selectedSeason.title else uiText(R.string.runtime_search_results)
        binding.tvEpisodeCount.text = episodeCountText(visibleEpisodes.size)
        binding.tvEmptyEpisodes.text = if (normalizedQuery.isBlank()) {
            uiText(R.string.runtime_no_episodes_available_in_value, selectedSeason.title)
        } else {
            uiText(R.string.runtime_no_episodes_match_value, query)
        }
        // The empty message is always updated but is shown only when no rows remain.
        binding.tvEmptyEpisodes.visibility = if (visibleEpisodes.isEmpty()) View.VISIBLE else View.GONE

        episodeAdapter.submit(visibleEpisodes.map { episodeRow(it) })
    }

    /**
     * The row title is the episode label plus the cleaned title, such as "E05  •  Name". An
     * episode number of 5 gives "E05", and 123 gives "E123". Without a number it uses the
     * localized episode word.
     */
    private fun episodeRow(organized: OrganizedEpisode): RowItem {
        val episode = organized.source
        val seriesTitle = intent.getStringExtra(EXTRA_SERIES_TITLE).orEmpty()
        val cleanEpisodeTitle = cleanEpisodeTitle(
            raw = episode.title.orEmpty(),
            seriesTitle = seriesTitle,
            season = organized.seasonNumber,
            episode = organized.episodeNumber
        )
        val epNo = organized.episodeNumber
        val epLabel = if (epNo != null) "E%02d".format(epNo) else uiText(R.string.runtime_episode_upper)
        val title = if (cleanEpisodeTitle.isBlank()) epLabel else "$epLabel  •  $cleanEpisodeTitle"
        // The subtitle chosen depends on which numbers are known. Both known gives the full text
        // with the code, or an empty code when none exists. Only one known gives a text saying the
        // other is unavailable, and neither gives a generic text.
        val subtitle = when {
            organized.hasCompleteSubtitleNumbers ->
                uiText(
                    R.string.runtime_season_value_episode_value_code_value,
                    requireNotNull(organized.seasonNumber),
                    requireNotNull(organized.episodeNumber),
                    organized.code.orEmpty()
                )
            organized.seasonNumber != null ->
                uiText(R.string.runtime_season_value_episode_number_unavailable, organized.seasonNumber!!)
            organized.episodeNumber != null ->
                uiText(R.string.runtime_episode_value_season_number_unavailable, organized.episodeNumber!!)
            else ->
                uiText(R.string.runtime_season_episode_numbers_unavailable)
        }

        // This key format matches the library items built on click and long click. Episodes
        // without a stream id get no watched or progress marker.
        val episodeMediaKey = episode.streamId?.let { "SERIES_EPISODE:$it" }
        val fullyWatched = episodeMediaKey?.let { WatchStateStore.isWatched(this, it) } == true
        // Progress is dropped once the episode is fully watched, so the watched check mark wins
        // over the resume percent.
        val progressPercent = episodeMediaKey?.let { episodeProgressByKey[it] }?.takeIf { !fullyWatched }
        val markerText = when {
            fullyWatched -> "✓ ${uiText(R.string.runtime_watched_upper)}"
            progressPercent != null -> "▶ ${uiText(R.string.timeshift_resume).uppercase()} $progressPercent%"
            else -> null
        }

        return RowItem(
            title = title,
            subtitle = subtitle,
            payload = organized,
            badge = markerText,
            progressPercent = progressPercent
        )
    }

    /**
     * Example: title "Pilot", season 1, episode 1 and code "S01E01" give "pilot season 1 episode 1
     * s01e01". The match is a substring test, so "episode 1" also matches "episode 12".
     */
    private fun episodeSearchText(organized: OrganizedEpisode): String = buildString {
        append(organized.source.title.orEmpty())
        append(' ')
        organized.seasonNumber?.let { append("season ").append(it).append(' ') }
        organized.episodeNumber?.let { append("episode ").append(it).append(' ') }
        organized.code?.let { append(it) }
    }.lowercase()

    private fun episodePayloadAt(position: Int): OrganizedEpisode? =
        episodeAdapter.getOrNull(position)?.payload as? OrganizedEpisode

    /**
     * Taps on episodes without a stream id, or made while no credentials are stored, do nothing.
     */
    private fun onClickEpisode(position: Int) {
        val organized = episodePayloadAt(position) ?: return
        val episode = organized.source
        val episodeId = episode.streamId ?: return

        lifecycleScope.launch {
            try {
                val creds = AppPrefs.credsFlow(this@EpisodesActivity).first() ?: return@launch
                val repo = ServiceLocator.getXtreamRepository(this@EpisodesActivity, creds)
                val url = repo.seriesEpisodeUrl(episodeId)

                val seriesTitleRaw = intent.getStringExtra(EXTRA_SERIES_TITLE).orEmpty()
                val parsedSeries = MediaTitleNormalizer.parse(seriesTitleRaw)
                // The parsed clean title is used for the library and player titles, falling back
                // to the raw extra when parsing leaves nothing.
                val cleanSeriesTitle = parsedSeries.cleanTitle.ifBlank { seriesTitleRaw }
                val libraryTitle = cleanSeriesTitle
                val seriesYear = parsedSeries.year

                val seasonNumber = organized.seasonNumber
                val episodeNumber = organized.episodeNumber
                val cleanEpisodeTitle = cleanEpisodeTitle(
                    raw = episode.title.orEmpty(),
                    seriesTitle = cleanSeriesTitle,
                    season = seasonNumber,
                    episode = episodeNumber
                ).ifBlank {
                    if (episodeNumber != null) uiText(R.string.runtime_episode_value, episodeNumber) else uiText(R.string.runtime_episode)
                }
                // Example: series "Show", season 2, episode 3 and title "The Trip" give "Show -
                // S02E03 - The Trip". With only a season number the middle part becomes the
                // localized season text.
                val playerTitle = buildString {
                    append(libraryTitle.ifBlank { binding.tvHeader.text?.toString().orEmpty() })
                    if (seasonNumber != null && episodeNumber != null) {
                        append(" - S%02dE%02d".format(seasonNumber, episodeNumber))
                    } else if (seasonNumber != null) {
                        append(" - ").append(uiText(R.string.runtime_season_value, seasonNumber))
                    } else if (episodeNumber != null) {
                        append(" - ").append(uiText(R.string.runtime_episode_value, episodeNumber))
                    }
                    if (cleanEpisodeTitle.isNotBlank()) append(" - ").append(cleanEpisodeTitle)
                }.trim()

                val key = "SERIES_EPISODE:$episodeId"
                // Reads the continue list once and takes the saved position of the entry with the
                // same key.
                val continueItem = LibraryStore.continueFlow(this@EpisodesActivity).first()
                    .firstOrNull { it.key == key }
                val resumeMs = continueItem?.positionMs

                val libraryItem = LibraryItem(
                    key = key,
                    type = ContentType.SERIES_EPISODE,
                    id = episodeId,
                    title = playerTitle,
                    posterUrl = intent.getStringExtra(EXTRA_POSTER_URL)
                )
                // The episode is recorded as recent before the player starts, with the same key
                // that the player receives.
                LibraryStore.addRecent(this@EpisodesActivity, libraryItem)

                val i = Intent(this@EpisodesActivity, PlayerActivity::class.java).apply {
                    putExtra("extra_url", url)
                    putExtra("extra_title", playerTitle)
                    putExtra("extra_series_title", libraryTitle)
                    // Like the other numeric extras below, -1 stands for an unknown value.
                    putExtra("extra_parent_series_id", intent.getLongExtra(EXTRA_SERIES_ID, -1L))
                    putExtra("extra_series_year", seriesYear ?: -1)
                    putExtra("extra_season_number", seasonNumber ?: -1)
                    putExtra("extra_episode_number", episodeNumber ?: -1)
                    putExtra("extra_episode_title", cleanEpisodeTitle)
                    putExtra("extra_episode_metadata_resolved", true)

                    // Continue-watching identity for series episodes.
                    putExtra("extra_content_key", libraryItem.key)
                    putExtra("extra_content_type", libraryItem.type.name)
                    putExtra("extra_content_id", libraryItem.id)
                    putExtra("extra_poster_url", libraryItem.posterUrl)

                    // Resume position, or -1 when there is none.
                    putExtra("extra_start_pos_ms", resumeMs ?: -1L)
                }

                startActivity(i)
            } catch (ce: CancellationException) {
                throw ce
            } catch (t: Throwable) {
                Log.e(TAG, "Episode playback link failed", t)
                // The exception message is preferred over the generic localized text.
                toast(t.message ?: uiText(R.string.runtime_provider_could_not_open_episode))
            }
        }
    }

    /**
     * Unlike playback, this cleans the title against the raw series title extra. It toggles the
     * favorite under the same key used for playback and progress.
     */
    private fun onLongClickEpisode(position: Int) {
        val organized = episodePayloadAt(position) ?: return
        val episode = organized.source
        val episodeId = episode.streamId ?: return
        val seriesTitle = intent.getStringExtra(EXTRA_SERIES_TITLE).orEmpty()
        val title = cleanEpisodeTitle(
            raw = episode.title.orEmpty(),
            seriesTitle = seriesTitle,
            season = organized.seasonNumber,
            episode = organized.episodeNumber
        ).ifBlank {
            organized.episodeNumber?.let { uiText(R.string.runtime_episode_value, it) } ?: uiText(R.string.runtime_episode)
        }

        lifecycleScope.launch {
            val item = LibraryItem(
                key = "SERIES_EPISODE:$episodeId",
                type = ContentType.SERIES_EPISODE,
                id = episodeId,
                title = title,
                posterUrl = intent.getStringExtra(EXTRA_POSTER_URL)
            )
            LibraryStore.toggleFavorite(this@EpisodesActivity, item)
            toast(uiText(R.string.runtime_favorite_updated_value_8bead4a9, title))
        }
    }

    /**
     * The target row may have no view holder until layout runs after the scroll. So focus is tried
     * on the next frame and again after 100 ms, and each attempt quietly fails while the holder is
     * missing.
     */
    private fun requestRowFocus(recyclerView: RecyclerView, position: Int) {
        recyclerView.scrollToPosition(position)
        recyclerView.post { focusRowAt(recyclerView, position) }
        recyclerView.postDelayed({ focusRowAt(recyclerView, position) }, 100)
    }

    private fun focusRowAt(recyclerView: RecyclerView, position: Int): Boolean {
        val holder = recyclerView.findViewHolderForAdapterPosition(position)
        return holder?.itemView?.requestFocus() == true
    }

    /**
     * Returns an empty string for blank input, so callers supply their own fallback labels.
     */
    private fun cleanEpisodeTitle(raw: String, seriesTitle: String, season: Int?, episode: Int?): String {
        var text = raw.trim()
        if (text.isBlank()) return ""

        val seriesParsed = MediaTitleNormalizer.parse(seriesTitle)
        val cleanSeriesTitle = seriesParsed.cleanTitle.ifBlank { seriesTitle }.trim()

        // Bullets and en or em dashes become hyphens, so the later split on spaced hyphens treats
        // them as separators too.
        text = text
            .replace('•', '-')
            .replace('–', '-')
            .replace('—', '-')

        // Strip a leading provider tag such as EX-.
        text = text.replace(Regex("""(?i)^\s*(?:EX|NF|DE|VIP|VOD|HD|FHD|UHD|4K)\s*[-:|]\s*"""), "")
        // Both the cleaned and the raw series title are removed anywhere in the text,
        // case-insensitively. They are escaped so their punctuation matches literally.
        if (cleanSeriesTitle.isNotBlank()) {
            text = text.replace(Regex(Regex.escape(cleanSeriesTitle), RegexOption.IGNORE_CASE), "")
        }
        if (seriesTitle.isNotBlank()) {
            text = text.replace(Regex(Regex.escape(seriesTitle), RegexOption.IGNORE_CASE), "")
        }

        // The series year is removed along with optional surrounding parentheses.
        seriesParsed.year?.let { year ->
            text = text.replace(Regex("""\(?\b$year\b\)?"""), "")
        }

        // Leading zeros are allowed, so season 1, episode 2 removes "S01E02", "s1e2" and "S1 E02".
        if (season != null && episode != null) {
            text = text.replace(Regex("""(?i)\bS0*$season\s*E0*$episode\b"""), "")
        }

        // Any remaining episode codes are stripped, such as "S3E10", "3x10" or "Season 3 Episode
        // 10".
        text = text
            .replace(Regex("""(?i)\bS\d{1,3}\s*E\d{1,4}\b"""), "")
            .replace(Regex("""(?i)\b\d{1,3}x\d{1,4}\b"""), "")
            .replace(Regex("""(?i)\bSeason\s+\d{1,3}\s+Episode\s+\d{1,4}\b"""), "")

        // Blank pieces left by earlier removals are dropped and only the last spaced-hyphen
        // segment is kept. For example, "Part One - The Trip" yields "The Trip".
        val afterDash = text.split(Regex("""\s+-\s+"""))
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .lastOrNull().orEmpty()

        // An episode title parsed from the tail is preferred, then its clean title. Last comes the
        // raw tail with edge spaces, hyphens, dots and underscores trimmed.
        val tailParsed = MediaTitleNormalizer.parse(afterDash)
        val episodeTitleOnly = tailParsed.episodeTitle?.trim()
        if (episodeTitleOnly != null) return episodeTitleOnly

        val cleanTail = tailParsed.cleanTitle.trim()
        return cleanTail.ifBlank { afterDash.trim(' ', '-', '.', '_') }
    }

    /**
     * Only exactly 1 uses the singular text. Zero and every other count use the plural form.
     */
    private fun episodeCountText(count: Int): String {
        return if (count == 1) uiText(R.string.runtime_one_episode) else uiText(R.string.runtime_value_episodes, count)
    }

    /**
     * Every message here goes through DeltaToast with false as the third argument.
     */
    private fun toast(msg: String) = DeltaToast.show(this, msg, false)
}
