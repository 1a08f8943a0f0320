/*
 * Orders languages case-insensitively by English name, or by the plain name when the English name
 * is null.
 */
package com.example.tviptv.ui.screens

import com.example.tviptv.tmdb.TmdbLanguage
import java.util.Comparator
import java.util.Locale
import kotlin.comparisons.compareValues

private class LanguageNameComparator : Comparator<TmdbLanguage> {
	/**
	 * When both names are null the key is empty, so that language sorts first.
	 */
	override fun compare(o1: TmdbLanguage, o2: TmdbLanguage): Int =
		compareValues(((o1.englishName ?: o1.name) ?: "").lowercase(Locale.getDefault()), ((o2.englishName ?: o2.name) ?: "").lowercase(Locale.getDefault()))
}
