/*
 * Shows a details screen for one movie, series or other library entry described by intent extras.
 * From it the user can mark the entry watched, toggle it as a favourite, play a movie or open a
 * series' episode list. onCreate reads the extras, accepting older key names as well, and derives
 * a content key, a cleaned title and a year. It fills the views from these hints, wires the
 * buttons and, for movies and series, runs DetailsLoader with the same title and poster refs that
 * the favourite toggle later reads. Movie playback resolves a stream URL through the Xtream
 * repository before starting PlayerActivity, and opening a movie may also start a background
 * subtitle search.
 */
package com.example.tviptv.ui

import android.content.Intent
import android.os.Bundle
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import coil.load
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.cloud.IptvCloudConfig
import com.example.tviptv.databinding.ActivityDetailsBinding
import com.example.tviptv.library.ContentType
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.localization.uiText
import com.example.tviptv.subtitles.SubtitleManager
import com.example.tviptv.ui.util.DeltaToast
import com.example.tviptv.util.AutoScrollHelper
import com.example.tviptv.util.DisplayTextUtil
import com.example.tviptv.util.MediaTitleNormalizer
import com.example.tviptv.util.RenameStore
import com.example.tviptv.util.WatchStateStore
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class DetailsActivity : ResponsiveTvActivity() {

    /**
     * Callers put extras under these keys. For type, id and title, onCreate also accepts the older
     * unprefixed names, and poster falls back to "poster".
     */
    companion object {
        const val EXTRA_KEY = "extra_key"
        const val EXTRA_TYPE = "extra_type"
        const val EXTRA_ID = "extra_id"
        const val EXTRA_TITLE = "extra_title"
        const val EXTRA_POSTER = "extra_poster"
        const val EXTRA_OVERVIEW = "extra_overview"
        const val EXTRA_YEAR = "extra_year"
        const val EXTRA_RATING = "extra_rating"
        const val EXTRA_TMDB_ID = "extra_tmdb_id"
    }

    /**
     * Assigned in onCreate before any view is touched; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var vb: ActivityDetailsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        vb = ActivityDetailsBinding.inflate(layoutInflater)
        setContentView(vb.root)

        // Legacy extra names are accepted as fallbacks.
        val typeName = intent.getStringExtra(EXTRA_TYPE)
            ?: intent.getStringExtra("type")
            ?: ""
        // valueOf throws for an empty or unknown name, and runCatching turns that into null. A
        // null type disables the watched and favourite buttons and sends the primary button to its
        // else branch.
        val type = runCatching { ContentType.valueOf(typeName) }.getOrNull()

        // The prefixed key wins, then the legacy "id", then -1L, which every later check treats as
        // invalid.
        val id = intent.getLongExtra(EXTRA_ID, intent.getLongExtra("id", -1L))
        // A non-blank explicit key wins. Otherwise MOVIE with id 42 gives "MOVIE:42", and without
        // a type or a positive id the key is empty, which the watched and favourite handlers
        // reject.
        val contentKey = intent.getStringExtra(EXTRA_KEY)?.takeIf { it.isNotBlank() }
            ?: if (type != null && id > 0L) "${type.name}:$id" else ""

        val rawTitle = intent.getStringExtra(EXTRA_TITLE)
            ?: intent.getStringExtra("title")
            ?: ""
        val poster = intent.getStringExtra(EXTRA_POSTER)
            ?: intent.getStringExtra("poster")
        val overviewHint = intent.getStringExtra(EXTRA_OVERVIEW).orEmpty().trim()
        // Zero or negative year, rating and TMDB id are treated as absent, and the TMDB id is
        // widened to Long.
        val yearHint = intent.getIntExtra(EXTRA_YEAR, 0).takeIf { it > 0 }
        val ratingHint = intent.getDoubleExtra(EXTRA_RATING, 0.0).takeIf { it > 0.0 }
        val tmdbId = intent.getIntExtra(EXTRA_TMDB_ID, 0).takeIf { it > 0 }?.toLong()
        val parsedTitle = MediaTitleNormalizer.parse(rawTitle)
        val cleanTitle = parsedTitle.cleanTitle.ifBlank { rawTitle }
        // An explicit year hint takes precedence over a year parsed out of the raw title.
        val effectiveYear = yearHint ?: parsedTitle.year
        // If the combined title is blank, it falls back to the raw title and then to the localized
        // "details" text.
        val displayRawTitle = DisplayTextUtil.titleWithYear(cleanTitle, effectiveYear)
            .ifBlank { rawTitle.ifBlank { uiText(R.string.runtime_details) } }
        val metaTitle = cleanTitle.ifBlank { displayRawTitle }
        // Title and poster as the loader updates them; the favourite toggle saves their current values.
        val titleRef = Ref.ObjectRef<String>().apply { element = displayRawTitle }
        val posterRef = Ref.ObjectRef<String?>().apply { element = poster }
        // Keys with this prefix turn the primary button into an info-only action that never plays
        // or opens anything.
        val hasCloudPrefix = contentKey.startsWith("CLOUD_")

        val defaultLoadingText = uiText(R.string.runtime_loading_details)

        // A user rename stored for this type name and id replaces the derived title. When there is
        // none, the derived title is the fallback.
        vb.tvTitle.text = RenameStore.displayTitle(
            this,
            typeName,
            id,
            displayRawTitle.ifBlank { uiText(R.string.runtime_details) }
        )
        vb.tvMeta.text = buildMetaLine(effectiveYear, ratingHint)
        vb.tvGenre.isVisible = false
        vb.tvOverview.text = overviewHint.ifBlank { defaultLoadingText }
        AutoScrollHelper.start(vb.svOverview)

        vb.ivPoster.load(poster) {
            placeholder(R.drawable.ic_movies)
            error(R.drawable.ic_movies)
        }

        vb.btnBack.setOnClickListener { finish() }
        // Reads the stored state each time, so it stays current after a toggle. A blank key always
        // shows the "watched" label.
        fun updateWatchedButton() {
            val watched = contentKey.isNotBlank() && WatchStateStore.isWatched(this, contentKey)
            vb.btnWatched.text = uiText(if (watched) R.string.runtime_unwatched else R.string.runtime_watched)
        }

        updateWatchedButton()

        vb.btnWatched.setOnClickListener {
            if (type == null || id <= 0L || contentKey.isBlank()) {
                toast(uiText(R.string.runtime_missing_content_1f2940a4))
                return@setOnClickListener
            }
            val item = LibraryItem(
                key = contentKey,
                type = type,
                id = id,
                title = displayRawTitle,
                posterUrl = poster
            )
            // toggle returns the new state, which picks the toast text after the label is
            // refreshed.
            val isWatched = WatchStateStore.toggle(this, item)
            updateWatchedButton()
            toast(
                uiText(
                    if (isWatched) R.string.runtime_marked_watched_9cbb86b8 else R.string.runtime_marked_unwatched_7ebde95d
                )
            )
        }

        if (hasCloudPrefix) {
            vb.btnPrimary.text = uiText(R.string.runtime_info_4b631f69)
        } else {
            when (type) {
                ContentType.MOVIE -> vb.btnPrimary.text = uiText(R.string.runtime_play_5d12bd53)
                ContentType.SERIES -> vb.btnPrimary.text = uiText(R.string.runtime_episodes_49d641ba)
                else -> vb.btnPrimary.text = uiText(R.string.runtime_open_cf9b7706)
            }
        }

        // Cloud-prefixed keys only show a toast. Movies play, series open episodes, and any other
        // type just closes the screen.
        vb.btnPrimary.setOnClickListener {
            if (hasCloudPrefix) {
                toast(uiText(R.string.runtime_this_title_came_from_vps_tmdb_rail_b2b1f6b9))
                return@setOnClickListener
            }
            when (type) {
                ContentType.MOVIE -> playMovie(id, contentKey, displayRawTitle, poster)
                ContentType.SERIES -> openSeriesEpisodes(id, displayRawTitle, poster)
                else -> finish()
            }
        }

        vb.btnFavorite.setOnClickListener {
            if (type == null || id <= 0L || contentKey.isBlank()) {
                toast(uiText(R.string.runtime_missing_content_1f2940a4))
                return@setOnClickListener
            }
            // The refs are passed rather than their strings, so the favourite is saved with
            // whatever title and poster they hold when the coroutine runs.
            lifecycleScope.launch {
                toggleFavoriteAndReport(
                    key = contentKey,
                    contentType = type,
                    id = id,
                    title = titleRef,
                    poster = posterRef
                )
            }
        }

        // Only movies and series get the loader. For other types the loading placeholder is
        // cleared unless an overview hint is already shown.
        if (type == ContentType.MOVIE || type == ContentType.SERIES) {
            lifecycleScope.launch {
                DetailsLoader(
                    this@DetailsActivity, id, type, typeName, titleRef, posterRef, cleanTitle,
                    effectiveYear, ratingHint, overviewHint, tmdbId, defaultLoadingText
                ).load()
            }
        } else {
            if (overviewHint.isBlank()) {
                vb.tvOverview.text = ""
            }
        }

        prefetchMovieSubtitlesOnOpen(
            type = type,
            title = metaTitle.ifBlank { displayRawTitle },
            year = effectiveYear
        )
    }

    /**
     * Does nothing unless the type is a movie, the title is non-blank and cloud config is enabled.
     * runCatching swallows any failure and the search result is discarded, so the prefetch cannot
     * disturb the screen.
     */
    private fun prefetchMovieSubtitlesOnOpen(type: ContentType?, title: String, year: Int?) {
        if (type != ContentType.MOVIE || title.isBlank()) return
        if (!IptvCloudConfig.ENABLED) return

        lifecycleScope.launch {
            runCatching {
                // The first emitted preference is used; a null or blank value falls back to the
                // built-in language list.
                val langs = AppPrefs.subtitleLangsFlow(this@DetailsActivity)
                    .first()
                    .orEmpty()
                    .trim()
                    .ifBlank { "hr,sr,bs,en" }
                SubtitleManager(this@DetailsActivity)
                    .search(query = title, languages = langs, type = "movie", year = year)
            }
        }
    }

    /**
     * Year 2019 with rating 8.0 gives "2019  •  8.0". A year alone gives "2019", and with neither
     * value the result is empty. The rating is formatted in the default locale.
     */
    internal fun buildMetaLine(year: Int?, rating: Double?): String {
        val meta = ArrayList<String>(2)
        if (year != null && year > 0) meta.add(year.toString())
        if (rating != null && rating > 0.0) meta.add("%.1f".format(rating))
        return meta.joinToString("  •  ")
    }

    private fun playMovie(id: Long, contentKey: String, title: String, poster: String?) {
        if (id <= 0L) {
            toast(uiText(R.string.runtime_invalid_movie_b76bc06f))
            return
        }
        lifecycleScope.launch {
            try {
                // Takes only the current credentials; with none saved, playback stops with a
                // toast.
                val creds = AppPrefs.credsFlow(this@DetailsActivity).first()
                if (creds == null) {
                    toast(uiText(R.string.runtime_missing_xtream_credentials_4664606a))
                    return@launch
                }
                val repo = ServiceLocator.getXtreamRepository(this@DetailsActivity, creds)
                val url = repo.movieUrl(id)
                // The title passed on prefers a user rename for MOVIE and this id. The key, type,
                // id and poster go along under PlayerActivity's extra names.
                startActivity(
                    Intent(this@DetailsActivity, PlayerActivity::class.java)
                        .putExtra("extra_url", url)
                        .putExtra(
                            "extra_title",
                            RenameStore.displayTitle(
                                context = this@DetailsActivity,
                                type = ContentType.MOVIE,
                                id = id,
                                fallback = title
                            )
                        )
                        .putExtra("extra_content_key", contentKey)
                        .putExtra("extra_content_type", "MOVIE")
                        .putExtra("extra_content_id", id)
                        .putExtra("extra_poster_url", poster)
                )
            } catch (_: Throwable) {
                // Any failure while reading prefs, building the URL or starting the player ends
                // here as one generic toast.
                toast(uiText(R.string.runtime_playback_failed_8671c474))
            }
        }
    }

    private fun openSeriesEpisodes(seriesId: Long, seriesName: String, poster: String?) {
        // Guards against the -1 default id before launching the episode list.
        if (seriesId <= 0L) {
            toast(uiText(R.string.runtime_invalid_series_e51e0c04))
            return
        }
        startActivity(
            Intent(this, EpisodesActivity::class.java)
                .putExtra("extra_series_id", seriesId)
                .putExtra("extra_series_title", seriesName)
                .putExtra("extra_poster_url", poster)
        )
    }

    /**
     * Shared short-toast helper; it is internal, so code outside this class can also report
     * through it.
     */
    internal fun toast(msg: String) {
        DeltaToast.show(this, msg, isLong = false)
    }
}
