/*
 * Hands a full language pick, with the given API key, to the fragment.
 */
package com.example.tviptv.ui.screens

internal class LanguageFullPicker(private val fragment: MoviesHubFragment, private val apiKey: String) {
	suspend fun pick() = fragment.pickLanguageFull(apiKey)
}
