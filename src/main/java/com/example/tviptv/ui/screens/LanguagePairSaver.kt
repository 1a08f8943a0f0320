/*
 * Saves a picked pair, code first and display name second, as the movies-hub language, then has
 * the fragment reload home.
 */
package com.example.tviptv.ui.screens

import android.content.Context
import com.example.tviptv.AppPrefs
import kotlin.Pair

internal class LanguagePairSaver(private val context: Context, private val pick: Pair<String, String>, private val fragment: MoviesHubFragment) {
	suspend fun save() {
		AppPrefs.setMoviesHubLanguage(context, pick.first, pick.second)
		fragment.reloadHome()
	}
}
