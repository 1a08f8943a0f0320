/*
 * Orders genres by name without regard to case, lowercasing both with the default locale, so
 * "Drama" and "drama" compare as 0.
 */
package com.example.tviptv.ui.screens

import com.example.tviptv.tmdb.TmdbGenre
import java.util.Comparator
import java.util.Locale
import kotlin.comparisons.compareValues

private class GenreNameComparator : Comparator<TmdbGenre> {
	override fun compare(o1: TmdbGenre, o2: TmdbGenre): Int = compareValues(o1.name.lowercase(Locale.getDefault()), o2.name.lowercase(Locale.getDefault()))
}
