/*
 * Supplies the rail keys offered for movies and for series, each paired with an English label. It
 * also decides by key prefix whether a library item counts as a cloud item, and turns a rail key
 * into a localized heading. railTitle resolves keys through its own fixed key-to-resource table
 * and does not read the two lists, so a key added to a list also needs a branch there to be
 * translated.
 */
package com.example.tviptv.cloud

import android.content.Context
import com.example.tviptv.R
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.localization.uiText

object CloudRailRepository {
    private const val CLOUD_MOVIE_PREFIX = "CLOUD_MOVIE:"
    private const val CLOUD_SERIES_PREFIX = "CLOUD_SERIES:"

    /**
     * The first element of each pair is the key railTitle matches; the second is a fixed English
     * label that railTitle never uses.
     */
    val movieRails = listOf(
        "popular" to "Popular",
        "top_rated" to "Top rated",
        "trending" to "Trending",
        "now_playing" to "Now playing",
        "upcoming" to "Upcoming",
        "genre_action" to "Action",
        "genre_comedy" to "Comedy",
        "genre_horror" to "Horror",
        "genre_thriller" to "Thriller",
        "genre_drama" to "Drama",
        "genre_sci_fi" to "Sci-Fi",
        "genre_animation" to "Animation",
        "genre_family" to "Family",
        "genre_crime" to "Crime",
        "genre_documentary" to "Documentary"
    )

    val seriesRails = listOf(
        "popular" to "Popular",
        "top_rated" to "Top rated",
        "trending" to "Trending",
        "on_the_air" to "On the air",
        "airing_today" to "Airing today",
        "genre_drama" to "Drama",
        "genre_crime" to "Crime",
        "genre_comedy" to "Comedy",
        "genre_action_adventure" to "Action & Adventure",
        "genre_mystery" to "Mystery",
        "genre_sci_fi_fantasy" to "Sci-Fi & Fantasy",
        "genre_animation" to "Animation",
        "genre_documentary" to "Documentary"
    )

    /**
     * Case-sensitive prefix test on the item key; any key beginning with either marker counts,
     * whatever follows the colon.
     */
    fun isCloudItem(item: LibraryItem): Boolean =
        item.key.startsWith(CLOUD_MOVIE_PREFIX) || item.key.startsWith(CLOUD_SERIES_PREFIX)

    /**
     * Example of the fallback: an unlisted key genre_war has no resource, becomes "genre war",
     * then "Genre war". Only the first character is title-cased.
     */
    fun railTitle(context: Context, mediaType: String, railKey: String): String {
        // The resource is chosen from the key alone, whatever mediaType is, so movie and series
        // rails with equal keys share a title.
        val resId = when (railKey) {
            "popular" -> R.string.runtime_rail_popular
            "top_rated" -> R.string.runtime_rail_top_rated
            "trending" -> R.string.runtime_rail_trending
            "now_playing" -> R.string.runtime_rail_now_playing
            "upcoming" -> R.string.runtime_rail_upcoming
            "airing_today" -> R.string.runtime_rail_airing_today
            "on_the_air" -> R.string.runtime_rail_on_the_air
            "genre_action" -> R.string.runtime_rail_action
            "genre_action_adventure" -> R.string.runtime_rail_action_adventure
            "genre_comedy" -> R.string.runtime_rail_comedy
            "genre_horror" -> R.string.runtime_rail_horror
            "genre_thriller" -> R.string.runtime_rail_thriller
            "genre_drama" -> R.string.runtime_rail_drama
            "genre_sci_fi" -> R.string.runtime_rail_sci_fi
            "genre_sci_fi_fantasy" -> R.string.runtime_rail_sci_fi_fantasy
            "genre_animation" -> R.string.runtime_rail_animation
            "genre_family" -> R.string.runtime_rail_family
            "genre_crime" -> R.string.runtime_rail_crime
            "genre_documentary" -> R.string.runtime_rail_documentary
            "genre_mystery" -> R.string.runtime_rail_mystery
            else -> null
        }
        // Unknown keys fall back to a readable form of the key itself
        return resId?.let { context.uiText(it) }
            ?: railKey.replace('_', ' ').replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
    }
}
