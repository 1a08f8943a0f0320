/*
 * Saves a language code and display name as the movies-hub language, then has the fragment reload
 * home.
 */
package com.example.tviptv.ui.screens

import android.content.Context
import com.example.tviptv.AppPrefs

internal class LanguageCodeSaver(private val context: Context, private val code: String, private val name: String, private val fragment: MoviesHubFragment) {
	suspend fun save() {
		AppPrefs.setMoviesHubLanguage(context, code, name)
		fragment.reloadHome()
	}
}
