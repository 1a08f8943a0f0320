/*
 * Names the four item kinds whose raw strings prefix the stores' keys.
 */
package com.example.tviptv.faza3

import java.util.Locale

enum class ItemKind(val raw: String) {
    TV("tv"), MOVIE("movie"), SERIES("series"), EPISODE("episode");
    companion object {
        /**
         * Trimmed and lowercased with Locale.ROOT; null or unknown input becomes MOVIE, so " Live
         * " gives TV and "film" gives MOVIE.
         */
        fun from(raw: String?): ItemKind = when (raw?.trim()?.lowercase(Locale.ROOT)) {
            "tv", "live", "channel", "channels", "livetv" -> TV
            "series", "serie", "show" -> SERIES
            "episode", "episodes" -> EPISODE
            else -> MOVIE
        }
    }
}
