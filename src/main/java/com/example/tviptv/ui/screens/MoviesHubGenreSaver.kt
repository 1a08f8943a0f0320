/*
 * Stores the chosen genre's id and name as the movies-hub genre in preferences, then has the
 * fragment reload home.
 */
package com.example.tviptv.ui.screens

import android.content.Context
import com.example.tviptv.AppPrefs
import com.example.tviptv.tmdb.TmdbGenre

internal class MoviesHubGenreSaver(private val context: Context, private val genre: TmdbGenre, private val fragment: MoviesHubFragment) {
	suspend fun save() {
		AppPrefs.setMoviesHubGenre(context, genre.id, genre.name)
		fragment.reloadHome()
	}
}
